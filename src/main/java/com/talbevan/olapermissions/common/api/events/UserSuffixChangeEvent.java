/*
 * Immutable event holding a user's UUID with the old and new suffix strings.
 */
package com.talbevan.olapermissions.common.api.events;

import java.util.UUID;

public class UserSuffixChangeEvent implements OlaEvent {
    private final UUID uuid;
    private final String oldSuffix;
    private final String newSuffix;

    public UserSuffixChangeEvent(UUID uuid, String oldSuffix, String newSuffix) {
        this.uuid = uuid;
        this.oldSuffix = oldSuffix;
        // Only the UUID is kept, not a User object, so listeners needing the user must look it up
        // themselves.
        this.newSuffix = newSuffix;
    }

    public UUID getUuid() { return uuid; }
    public String getOldSuffix() { return oldSuffix; }
    public String getNewSuffix() { return newSuffix; }
}
