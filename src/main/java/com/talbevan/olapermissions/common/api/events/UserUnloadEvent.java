/*
 * Immutable event holding only a UUID, with no User object.
 */
package com.talbevan.olapermissions.common.api.events;

import java.util.UUID;

public class UserUnloadEvent implements OlaEvent {
    private final UUID uuid;

    public UserUnloadEvent(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
