/*
 * Immutable event that names a group by string only, holding no Group object.
 */
package com.talbevan.olapermissions.common.api.events;

public class GroupDeleteEvent implements OlaEvent {
    private final String groupName;

    public GroupDeleteEvent(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
