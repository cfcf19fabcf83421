/*
 * Immutable event pairing a Group with a parent group name as a plain string, not a Group object,
 * so listeners must look the parent up themselves.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.Group;

public class GroupParentAddEvent implements OlaEvent {
    private final Group group;
    private final String parent;

    public GroupParentAddEvent(Group group, String parent) {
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
