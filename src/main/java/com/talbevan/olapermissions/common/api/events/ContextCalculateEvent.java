/*
 * Event pairing a user with a set of context strings for listeners to read or change.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.User;

import java.util.Set;

public class ContextCalculateEvent implements OlaEvent {
    private final User user;
    private final Set<String> contexts;

    public ContextCalculateEvent(User user, Set<String> contexts) {
        this.user = user;
        // The set is kept by reference, so listeners that add or remove entries change the
        // caller's own set.
        this.contexts = contexts;
    }

    public User getUser() {
        return user;
    }

    public Set<String> getContexts() {
        return contexts;
    }
}
