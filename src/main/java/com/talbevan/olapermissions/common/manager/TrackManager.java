/*
 * Keeps named tracks, each an ordered list of group names, in a concurrent map keyed by the
 * lower-cased track name. It also steps forward or backward along a track from a given group.
 * Unlike unloadTrack, loadTrack and getTrack do not check for a null name.
 */
package com.talbevan.olapermissions.common.manager;

import com.talbevan.olapermissions.common.model.Track;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class TrackManager {
    private final Map<String, Track> tracks = new ConcurrentHashMap<>();

    public void loadTrack(Track track) {
        tracks.put(track.getName().toLowerCase(), track);
    }

    public Track getTrack(String name) {
        return tracks.get(name.toLowerCase());
    }

    public Map<String, Track> getTracks() {
        // The returned map is the live backing map, so changes made through it affect the manager.
        return tracks;
    }

    public void unloadTrack(String name) {
        if (name != null) {
            tracks.remove(name.toLowerCase());
        }
    }

    /**
     * A null or unknown current group yields the track's first group, and the last group yields
     * empty. For groups [default, member, vip], "MEMBER" becomes "member" at index 1 and returns
     * "vip". The track must hold at least one group, since get(0) on an empty list throws.
     */
    public Optional<String> getNextGroup(Track track, String currentGroup) {
        if (currentGroup == null) return Optional.of(track.getGroups().get(0));

        // The current group is lower-cased but the track's entries are not, so a match needs the
        // track to store lower-case names.
        int index = track.getGroups().indexOf(currentGroup.toLowerCase());
        if (index == -1) return Optional.of(track.getGroups().get(0));
        if (index >= track.getGroups().size() - 1) return Optional.empty();

        return Optional.of(track.getGroups().get(index + 1));
    }

    public Optional<String> getPreviousGroup(Track track, String currentGroup) {
        if (currentGroup == null) return Optional.empty();

        int index = track.getGroups().indexOf(currentGroup.toLowerCase());
        // Index 0 (the first group) and -1 (not on the track) both yield empty.
        if (index <= 0) return Optional.empty();

        return Optional.of(track.getGroups().get(index - 1));
    }
}
