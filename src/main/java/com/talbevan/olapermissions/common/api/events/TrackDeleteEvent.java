/*
 * Immutable event that names a track by string only, holding no Track object.
 */
package com.talbevan.olapermissions.common.api.events;

public class TrackDeleteEvent implements OlaEvent {
    private final String trackName;

    public TrackDeleteEvent(String trackName) {
        this.trackName = trackName;
    }

    public String getTrackName() {
        return trackName;
    }
}
