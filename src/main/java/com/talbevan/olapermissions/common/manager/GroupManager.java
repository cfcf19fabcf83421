/*
 * Holds loaded groups in an unbounded Caffeine cache keyed by the lower-cased identifier, so
 * lookups ignore case. Loading first fires a GroupUpdateEvent and then stores the group. Any
 * exception from the event bus is swallowed, so a listener failure never blocks the insert.
 * Listeners run before the put, so during the event getGroup still returns the previous entry.
 */
package com.talbevan.olapermissions.common.manager;

import com.talbevan.olapermissions.common.api.OlaPermissionsAPI;
import com.talbevan.olapermissions.common.api.events.GroupUpdateEvent;
import com.talbevan.olapermissions.common.model.Group;
import com.talbevan.olapermissions.lib.caffeine.cache.Cache;
import com.talbevan.olapermissions.lib.caffeine.cache.Caffeine;

import java.util.Collection;

public class GroupManager {
    /**
     * No size or expiry limit is set, so entries stay until unloadGroup removes them or a new
     * group with the same key replaces them.
     */
    private final Cache<String, Group> groups = Caffeine.newBuilder().build();

    public void loadGroup(Group group) {
        if (group == null || group.getIdentifier() == null) return;

        try {
            OlaPermissionsAPI.get().getEventBus()
                .fire(new GroupUpdateEvent(group));
        } catch (Exception ignored) {}

        groups.put(group.getIdentifier().toLowerCase(), group);
    }

    public Group getGroup(String name) {
        if (name == null) return null;
        return groups.getIfPresent(name.toLowerCase());
    }

    public Collection<Group> getGroups() {
        // This is the cache's live map view, so later loads and unloads show up in it.
        return groups.asMap().values();
    }

    public void unloadGroup(String name) {
        if (name == null) return;
        groups.invalidate(name.toLowerCase());
    }
}
