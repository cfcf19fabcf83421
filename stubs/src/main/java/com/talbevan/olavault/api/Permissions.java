/*
 * Stand-in for the OlaVault permissions service: what a permissions plugin offers other plugins.
 */
package com.talbevan.olavault.api;

import java.util.UUID;

public interface Permissions {
    String getName();
    boolean isEnabled();
    boolean hasPermission(UUID player, String permission);
    boolean hasPermission(UUID player, String worldName, String permission);
    String[] getPlayerGroups(UUID player);
    String[] getPlayerGroups(String worldName, UUID player);
    String getPrimaryGroup(UUID player);
    String getPrimaryGroup(String worldName, UUID player);
    boolean playerInGroup(UUID player, String group);
    boolean playerInGroup(String worldName, UUID player, String group);
    boolean groupHas(String group, String permission);
    boolean groupHas(String group, String worldName, String permission);
    boolean hasGroupSupport();
    String[] getGroups();
    boolean playerAdd(UUID player, String worldName, String permission);
    boolean playerRemove(UUID player, String worldName, String permission);
    boolean playerAddGroup(UUID player, String worldName, String group);
    boolean playerRemoveGroup(UUID player, String worldName, String group);
    boolean groupAdd(String group, String worldName, String permission);
    boolean groupRemove(String group, String worldName, String permission);
}
