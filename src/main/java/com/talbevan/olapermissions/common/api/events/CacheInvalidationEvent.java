/*
 * Immutable event naming one target by a plain string identifier, delivered to subscribers through
 * EventBus.fire.
 */
package com.talbevan.olapermissions.common.api.events;

public class CacheInvalidationEvent implements OlaEvent {
    private final String targetIdentifier;

    public CacheInvalidationEvent(String targetIdentifier) {
        this.targetIdentifier = targetIdentifier;
    }

    public String getTargetIdentifier() {
        return targetIdentifier;
    }
}
