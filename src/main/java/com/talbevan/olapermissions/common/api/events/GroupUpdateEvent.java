/*
 * Immutable event carrying only the affected Group, with no detail on which of its fields differ.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.Group;

public class GroupUpdateEvent implements OlaEvent {
    private final Group group;

    public GroupUpdateEvent(Group group) {
        this.group = group;
    }

    public Group getGroup() {
        return group;
    }
}
