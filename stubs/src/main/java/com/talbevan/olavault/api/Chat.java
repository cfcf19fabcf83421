/*
 * Stand-in for the OlaVault chat service: prefixes, suffixes and meta of players and groups.
 */
package com.talbevan.olavault.api;

import java.util.UUID;

public interface Chat {
    String getName();
    boolean isEnabled();
    String getPlayerPrefix(UUID player);
    String getPlayerPrefix(String world, UUID player);
    String getPlayerSuffix(UUID player);
    String getPlayerSuffix(String world, UUID player);
    String getGroupPrefix(String world, String group);
    String getGroupSuffix(String world, String group);
    void setPlayerPrefix(UUID player, String prefix);
    void setPlayerSuffix(UUID player, String suffix);
    void setGroupPrefix(String group, String world, String prefix);
    void setGroupSuffix(String group, String world, String suffix);
    String getPlayerMeta(UUID player, String world, String key);
    void setPlayerMeta(UUID player, String world, String key, String value);
    String getGroupMeta(String group, String world, String key);
    void setGroupMeta(String group, String world, String key, String value);
}
