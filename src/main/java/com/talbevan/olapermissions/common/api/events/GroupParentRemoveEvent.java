/*
 * Immutable event holding a Group and a parent group name string, with the same shape as the
 * parent-add event so one listener body can read both alike.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.Group;

public class GroupParentRemoveEvent implements OlaEvent {
    private final Group group;
    private final String parent;

    public GroupParentRemoveEvent(Group group, String parent) {
        this.group = group;
        this.parent = parent;
    }

    public Group getGroup() {
        return group;
    }

    public String getParent() {
        return parent;
    }
}
