/*
 * A player's permission holder, identified by the UUID as text. Besides its own nodes it keeps the
 * primary group ("default" until set), its own prefix and suffix ("" until set) and a memo of
 * permission answers keyed by the callers' lower-cased keys. The login thread, the main thread and
 * the timers share one user, so every field is safe to read and write from any thread.
 */
package com.talbevan.olapermissions.common.model;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class User extends PermissionHolder {
    private final UUID uniqueId;
    private final String username;
    private volatile String primaryGroup = "default";
    private volatile String prefix = "";
    private volatile String suffix = "";
    private final Map<String, Boolean> permissionCache = new ConcurrentHashMap<>();

    public User(UUID uniqueId, String username) {
        super(uniqueId.toString());
        this.uniqueId = uniqueId;
        this.username = username;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getPrimaryGroup() {
        return primaryGroup;
    }

    public void setPrimaryGroup(String primaryGroup) {
        this.primaryGroup = primaryGroup;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Null when nothing is memoized for the key.
     */
    public Boolean getCachedPermission(String key) {
        return permissionCache.get(key);
    }

    public void cachePermission(String key, boolean value) {
        permissionCache.put(key, value);
    }

    /**
     * Drops every memoized answer, so the next check evaluates the nodes again.
     */
    public void clearCachedPermissions() {
        permissionCache.clear();
    }
}
