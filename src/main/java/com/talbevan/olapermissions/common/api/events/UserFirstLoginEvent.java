/*
 * Immutable event carrying only the User it concerns, with no other data.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.User;

public class UserFirstLoginEvent implements OlaEvent {
    private final User user;

    public UserFirstLoginEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
