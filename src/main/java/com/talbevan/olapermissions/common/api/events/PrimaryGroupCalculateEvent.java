/*
 * Event holding a user and a primary group name that listeners may replace.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.User;

public class PrimaryGroupCalculateEvent implements OlaEvent {
    private final User user;
    private String primaryGroup;

    public PrimaryGroupCalculateEvent(User user, String primaryGroup) {
        this.user = user;
        this.primaryGroup = primaryGroup;
    }

    public User getUser() {
        return user;
    }

    public String getPrimaryGroup() {
        return primaryGroup;
    }

    /**
     * The firing code can read the final name after fire returns, since listeners run
     * synchronously on this object; the last listener to call the setter wins, and null is not
     * rejected.
     */
    public void setPrimaryGroup(String primaryGroup) {
        this.primaryGroup = primaryGroup;
    }
}
