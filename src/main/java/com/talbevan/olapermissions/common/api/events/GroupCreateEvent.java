/*
 * Immutable event carrying only the Group being created.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.Group;

public class GroupCreateEvent implements OlaEvent {
    private final Group group;

    public GroupCreateEvent(Group group) {
        this.group = group;
    }

    public Group getGroup() {
        return group;
    }
}
