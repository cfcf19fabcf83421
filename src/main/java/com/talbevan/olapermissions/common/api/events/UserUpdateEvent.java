/*
 * Immutable event carrying only the User that was loaded into the cache.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.User;

public class UserUpdateEvent implements OlaEvent {
    private final User user;

    public UserUpdateEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
