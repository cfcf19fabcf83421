/*
 * Immutable event holding a user with the world name before and after a switch.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.User;

public class WorldContextSwitchEvent implements OlaEvent {
    private final User user;
    private final String oldWorld;
    private final String newWorld;

    public WorldContextSwitchEvent(User user, String oldWorld, String newWorld) {
        this.user = user;
        this.oldWorld = oldWorld;
        // Names are stored as given; nothing here rejects null or checks that old and new differ.
        this.newWorld = newWorld;
    }

    public User getUser() {
        return user;
    }

    public String getOldWorld() {
        return oldWorld;
    }

    public String getNewWorld() {
        return newWorld;
    }
}
