/*
 * Immutable event holding a user, a track and the group names before and after a promotion.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.Track;
import com.talbevan.olapermissions.common.model.User;

public class UserPromoteEvent implements OlaEvent {
    private final User user;
    private final Track track;
    private final String oldGroup;
    private final String newGroup;

    public UserPromoteEvent(User user, Track track, String oldGroup, String newGroup) {
        this.user = user;
        this.track = track;
        this.oldGroup = oldGroup;
        // Group names are plain strings, not Group objects, and are stored unchecked, so nothing
        // here proves that either appears on the given track.
        this.newGroup = newGroup;
    }

    public User getUser() {
        return user;
    }

    public Track getTrack() {
        return track;
    }

    public String getOldGroup() {
        return oldGroup;
    }

    public String getNewGroup() {
        return newGroup;
    }
}
