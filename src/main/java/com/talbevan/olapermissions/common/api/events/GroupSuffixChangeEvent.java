/*
 * Immutable event holding a Group together with an old and a new suffix string, so listeners can
 * compare both values.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.Group;

public class GroupSuffixChangeEvent implements OlaEvent {
    private final Group group;
    private final String oldSuffix;
    private final String newSuffix;

    public GroupSuffixChangeEvent(Group group, String oldSuffix, String newSuffix) {
        this.group = group;
        this.oldSuffix = oldSuffix;
        // Values are stored as given; nothing checks that they differ or that either matches the
        // group's current suffix.
        this.newSuffix = newSuffix;
    }

    public Group getGroup() {
        return group;
    }

    public String getOldSuffix() {
        return oldSuffix;
    }

    public String getNewSuffix() {
        return newSuffix;
    }
}
