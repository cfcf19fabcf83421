/*
 * Synchronous publish-subscribe hub: subscribe stores listeners per event class, and fire calls
 * every listener registered for the event's exact runtime class, in subscription order, on the
 * calling thread.
 */
package com.talbevan.olapermissions.common.api.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus {
    private final Map<Class<? extends OlaEvent>, List<Consumer<? extends OlaEvent>>> listeners = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends OlaEvent> void subscribe(Class<T> eventClass, Consumer<T> listener) {
        // Copy-on-write lists let a listener subscribe while fire is looping; the running loop
        // keeps its snapshot, and the new listener is first called on the next fire.
        listeners.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends OlaEvent> void fire(T event) {
        // Lookup uses getClass(), so listeners subscribed to a supertype or to OlaEvent itself are
        // never called for subclass events.
        List<Consumer<? extends OlaEvent>> eventListeners = listeners.get(event.getClass());
        if (eventListeners != null) {
            for (Consumer<? extends OlaEvent> listener : eventListeners) {
                try {
                    ((Consumer) listener).accept(event);
                } catch (Exception e) {
                    // A failing external listener must not stop the others
                    e.printStackTrace();
                }
            }
        }
    }
}
