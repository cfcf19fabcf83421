/*
 * Event holding a user and a permission string, plus an override result that listeners may set.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.User;

public class PermissionCheckEvent implements OlaEvent {
    private final User user;
    private final String permission;
    /**
     * Three states: null as built means no listener set a value, while TRUE or FALSE is whatever
     * the last listener to call the setter chose, since listeners run in subscription order on the
     * same object.
     */
    private Boolean overrideResult;

    public PermissionCheckEvent(User user, String permission) {
        this.user = user;
        this.permission = permission;
        this.overrideResult = null;
    }

    public User getUser() {
        return user;
    }

    public String getPermission() {
        return permission;
    }

    public Boolean getOverrideResult() {
        return overrideResult;
    }

    public void setOverrideResult(Boolean overrideResult) {
        this.overrideResult = overrideResult;
    }
}
