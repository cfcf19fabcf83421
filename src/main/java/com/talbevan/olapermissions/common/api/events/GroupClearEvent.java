/*
 * Immutable event carrying the Group it concerns; subscribers reach it through EventBus by its
 * exact class.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.Group;

public class GroupClearEvent implements OlaEvent {
    private final Group group;

    public GroupClearEvent(Group group) {
        this.group = group;
    }

    public Group getGroup() {
        return group;
    }
}
