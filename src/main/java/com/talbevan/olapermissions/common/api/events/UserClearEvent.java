/*
 * Immutable event carrying only the User it concerns.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.User;

public class UserClearEvent implements OlaEvent {
    private final User user;

    public UserClearEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
