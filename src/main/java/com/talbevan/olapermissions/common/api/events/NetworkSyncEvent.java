/*
 * Immutable event holding a boolean flag and a target identifier string; the flag tells listeners
 * whether the identifier refers to a user sync, as the same string field serves both cases.
 */
package com.talbevan.olapermissions.common.api.events;

public class NetworkSyncEvent implements OlaEvent {
    private final boolean isUserSync;
    private final String targetIdentifier;

    public NetworkSyncEvent(boolean isUserSync, String targetIdentifier) {
        this.isUserSync = isUserSync;
        this.targetIdentifier = targetIdentifier;
    }

    public boolean isUserSync() {
        return isUserSync;
    }

    public String getTargetIdentifier() {
        return targetIdentifier;
    }
}
