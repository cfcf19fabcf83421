/*
 * Immutable event holding a Group with its old and new weight.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.Group;

public class GroupWeightChangeEvent implements OlaEvent {
    private final Group group;
    private final int oldWeight;
    private final int newWeight;

    public GroupWeightChangeEvent(Group group, int oldWeight, int newWeight) {
        this.group = group;
        this.oldWeight = oldWeight;
        // Both weights are primitive ints and never null; their difference gives the direction,
        // for example old 10 and new 20 is a rise of 10.
        this.newWeight = newWeight;
    }

    public Group getGroup() {
        return group;
    }

    public int getOldWeight() {
        return oldWeight;
    }

    public int getNewWeight() {
        return newWeight;
    }
}
