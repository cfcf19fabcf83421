/*
 * Immutable event carrying the Track object it concerns, delivered through EventBus.fire.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.Track;

public class TrackCreateEvent implements OlaEvent {
    private final Track track;

    public TrackCreateEvent(Track track) {
        this.track = track;
    }

    public Track getTrack() {
        return track;
    }
}
