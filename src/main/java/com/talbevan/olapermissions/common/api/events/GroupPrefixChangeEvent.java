/*
 * Immutable event holding a Group together with an old and a new prefix string, so listeners can
 * compare both values.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.Group;

public class GroupPrefixChangeEvent implements OlaEvent {
    private final Group group;
    private final String oldPrefix;
    private final String newPrefix;

    public GroupPrefixChangeEvent(Group group, String oldPrefix, String newPrefix) {
        this.group = group;
        this.oldPrefix = oldPrefix;
        // Values are stored as given; nothing checks that they differ or that either matches the
        // group's current prefix.
        this.newPrefix = newPrefix;
    }

    public Group getGroup() {
        return group;
    }

    public String getOldPrefix() {
        return oldPrefix;
    }

    public String getNewPrefix() {
        return newPrefix;
    }
}
