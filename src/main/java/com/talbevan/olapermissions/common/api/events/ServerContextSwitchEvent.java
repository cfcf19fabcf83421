/*
 * Immutable event holding a user with the server name before and after a switch.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.User;

public class ServerContextSwitchEvent implements OlaEvent {
    private final User user;
    private final String oldServer;
    private final String newServer;

    public ServerContextSwitchEvent(User user, String oldServer, String newServer) {
        this.user = user;
        this.oldServer = oldServer;
        // Names are stored as given; nothing here rejects null or checks that old and new differ.
        this.newServer = newServer;
    }

    public User getUser() {
        return user;
    }

    public String getOldServer() {
        return oldServer;
    }

    public String getNewServer() {
        return newServer;
    }
}
