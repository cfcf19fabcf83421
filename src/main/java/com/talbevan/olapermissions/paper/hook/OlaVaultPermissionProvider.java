/*
 * Adapts the OlaPermissions user and group managers to the OlaVault Permissions interface, so
 * other plugins can query and edit permissions through one API. Reads check the live Bukkit player
 * first and fall back to the user manager. Group checks walk inheritance through the group
 * manager. Every write follows the same order: fire a cancellable event, look up the user or
 * group, change the in-memory nodes, persist through the storage provider and, once that write
 * completes, publish a Redis update. A null or empty world name always becomes the "global"
 * context.
 */
package com.talbevan.olapermissions.paper.hook;

import com.talbevan.olapermissions.common.model.Group;
import com.talbevan.olapermissions.common.model.Node;
import com.talbevan.olapermissions.common.model.PermissionHolder;
import com.talbevan.olapermissions.common.model.User;
import com.talbevan.olapermissions.paper.OlaPaperPlugin;
import com.talbevan.olavault.api.Permissions;
import com.talbevan.olavault.api.events.GroupPermissionChangeEvent;
import com.talbevan.olavault.api.events.PlayerGroupChangeEvent;
import com.talbevan.olavault.api.events.PlayerPermissionChangeEvent;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlaVaultPermissionProvider implements Permissions {

    /**
     * Owning plugin; every manager, storage and Redis call goes through it, so this provider keeps
     * no state of its own.
     */
    private final OlaPaperPlugin plugin;

    public OlaVaultPermissionProvider(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @NotNull @Override public String getName() { return "OlaPermissions"; }
    /**
     * Reports enabled only while the owning plugin is enabled.
     */
    @Override public boolean isEnabled() { return plugin.isEnabled(); }

    @Override public boolean hasPermission(@NotNull UUID player, @NotNull String permission) {
        // Uses the global context, the same result as passing a null world.
        return hasPermission(player, "global", permission);
    }

    @Override public boolean hasPermission(@NotNull UUID player, @Nullable String worldName, @NotNull String permission) {
        Player p = Bukkit.getPlayer(player);
        // An online player whose Bukkit permissible already grants the node answers true at once.
        // A Bukkit false, or an offline player, falls through to the stored data, so world-scoped
        // grants still count.
        if (p != null && p.hasPermission(permission)) return true;

        // A null or empty world maps to global, e.g. "" becomes "global", while "world_nether"
        // stays as it is.
        String context = worldName != null && !worldName.isEmpty() ? worldName : "global";
        return plugin.getUserManager().checkPermission(player, permission, context);
    }

    @NotNull
    @Override public String[] getPlayerGroups(@Nullable String worldName, @NotNull UUID player) {
        User user = plugin.getUserManager().getUser(player);
        // An unknown user yields a one-element array holding an empty string, not an empty array.
        if (user == null) return new String[]{""};
        // Names come from the groups the user manager reports as active; the world argument is not
        // used.
        return plugin.getUserManager().getActiveGroups(user).stream()
                .map(PermissionHolder::getIdentifier)
                .toArray(String[]::new);
    }

    @Nullable
    @Override public String getPrimaryGroup(@Nullable String worldName, @NotNull UUID player) {
        User user = plugin.getUserManager().getUser(player);
        // Both an unknown user and a user with no group return an empty string rather than null.
        if (user == null) return "";
        Group highest = plugin.getUserManager().getHighestWeightGroup(user);
        return highest != null ? highest.getIdentifier() : "";
    }

    @Override public @Nullable String getPrimaryGroup(@NotNull UUID player) { return getPrimaryGroup(null, player); }

    @Override public boolean playerInGroup(@NotNull UUID player, @NotNull String group) {
        User user = plugin.getUserManager().getUser(player);
        if (user == null) return false;
        // Matching ignores case, so "Admin" finds a group stored as "admin".
        return plugin.getUserManager().getActiveGroups(user).stream().anyMatch(g -> g.getIdentifier().equalsIgnoreCase(group));
    }

    @NotNull @Override public String[] getPlayerGroups(@NotNull UUID player) { return getPlayerGroups(null, player); }

    @Override
    public boolean groupHas(@NotNull String group, @NotNull String permission) {
        return groupHas(group, "global", permission);
    }

    @Override
    public boolean groupHas(@NotNull String group, @Nullable String worldName, @NotNull String permission) {
        Group g = plugin.getGroupManager().getGroup(group);
        if (g == null) return false;

        String context = worldName != null && !worldName.isEmpty() ? worldName : "global";
        // Lowercased once here so every node comparison down the inheritance chain sees the same
        // form.
        String target = permission.toLowerCase();

        // A fresh visited set per call keeps cycle tracking from carrying over between calls.
        return resolveGroupPermission(g, target, new HashSet<>(), context);
    }

    /**
     * Depth-first walk: the group's own nodes decide first, then each parent in declared order,
     * returning true on the first parent that grants.
     */
    private boolean resolveGroupPermission(Group group, String target, Set<String> visited, String serverContext) {
        // A group seen before returns false, which breaks cycles: with A inheriting B and B
        // inheriting A, the second visit to A ends the recursion.
        if (!visited.add(group.getIdentifier())) return false;

        // Nodes
        Optional<Boolean> groupCheck = plugin.getUserManager().evaluateNodes(group.getNodes(), target, serverContext);
        // A present result is final even when it is false, so a group's own denial hides any grant
        // from its parents.
        if (groupCheck.isPresent()) return groupCheck.get();

        // Parents
        for (String parentName : group.getInheritedGroups()) {
            Group parent = plugin.getGroupManager().getGroup(parentName);
            // A parent's false does not end the loop: if parent B denies and parent C grants, the
            // result is true. Unknown parent names are skipped.
            if (parent != null && resolveGroupPermission(parent, target, visited, serverContext)) {
                return true;
            }
        }
        return false;
    }

    @Override public boolean playerInGroup(@Nullable String worldName, @NotNull UUID player, @NotNull String group) {
        // The world is ignored; membership is checked across all active groups.
        return playerInGroup(player, group);
    }

    @Override public boolean hasGroupSupport() { return true; }

    @NotNull
    @Override public String[] getGroups() {
        return plugin.getGroupManager().getGroups().stream()
                .map(PermissionHolder::getIdentifier)
                .toArray(String[]::new);
    }

    @Override
    public boolean playerAdd(@NotNull UUID player, @Nullable String worldName, @NotNull String permission) {
        String context = worldName != null && !worldName.isEmpty() ? worldName : "global";

        // The event fires before any lookup, so listeners also see requests for unknown players,
        // and cancelling it aborts the change with false.
        PlayerPermissionChangeEvent event = new PlayerPermissionChangeEvent(player, permission, context, PlayerPermissionChangeEvent.PermissionAction.GRANTED);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;

        User user = plugin.getUserManager().getUser(player);
        // A player not loaded in the user manager cannot be edited here, and nothing is stored.
        if (user == null) return false;

        // Stored lowercased under server context global with the world as world context, the same
        // pair the removal methods match on.
        Node node = new Node(permission.toLowerCase(), true, 0L, "global", context);
        user.setPermission(node);
        // The Redis update is published only after the save completes normally, so other servers
        // reload persisted data. The method returns true before the write finishes.
        plugin.getStorageProvider().saveUserPermission(player, node)
                .thenRun(() -> plugin.getRedisManager().publishUserUpdate(player));
        return true;
    }

    @Override
    public boolean playerRemove(@NotNull UUID player, @Nullable String worldName, @NotNull String permission) {
        String context = worldName != null && !worldName.isEmpty() ? worldName : "global";

        PlayerPermissionChangeEvent event = new PlayerPermissionChangeEvent(player, permission, context, PlayerPermissionChangeEvent.PermissionAction.REVOKED);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;

        User user = plugin.getUserManager().getUser(player);
        if (user == null) return false;

        // Removal ignores case on the name but needs the exact server and world context the node
        // was added with.
        user.getNodes().removeIf(n -> n.permission().equalsIgnoreCase(permission) && n.serverContext().equalsIgnoreCase("global") && n.worldContext().equalsIgnoreCase(context));

        plugin.getStorageProvider().removeUserPermission(player, permission, "global", context)
                .thenRun(() -> plugin.getRedisManager().publishUserUpdate(player));
        return true;
    }

    @Override
    public boolean playerAddGroup(@NotNull UUID player, @Nullable String worldName, @NotNull String groupName) {
        String context = worldName != null && !worldName.isEmpty() ? worldName : "global";

        PlayerGroupChangeEvent event = new PlayerGroupChangeEvent(player, groupName, context, PlayerGroupChangeEvent.GroupAction.ADDED);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;

        User user = plugin.getUserManager().getUser(player);
        if (user == null) return false;

        Group group = plugin.getGroupManager().getGroup(groupName);
        // The group must exist, otherwise nothing is written.
        if (group == null) return false;

        // Membership is stored as a group node, e.g. group "VIP" becomes "group.vip".
        Node node = new Node("group." + group.getIdentifier().toLowerCase(), true, 0L, "global", context);
        user.setPermission(node);
        plugin.getStorageProvider().saveUserPermission(player, node)
                .thenRun(() -> plugin.getRedisManager().publishUserUpdate(player));
        return true;
    }

    @Override
    public boolean playerRemoveGroup(@NotNull UUID player, @Nullable String worldName, @NotNull String group) {
        String context = worldName != null && !worldName.isEmpty() ? worldName : "global";

        PlayerGroupChangeEvent event = new PlayerGroupChangeEvent(player, group, context, PlayerGroupChangeEvent.GroupAction.REMOVED);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;

        User user = plugin.getUserManager().getUser(player);
        if (user == null) return false;

        // As in playerRemove, only the node of the server context global and this world goes.
        user.getNodes().removeIf(n -> n.permission().equalsIgnoreCase("group." + group) && n.serverContext().equalsIgnoreCase("global") && n.worldContext().equalsIgnoreCase(context));

        plugin.getStorageProvider().removeUserPermission(player, "group." + group, "global", context)
                .thenRun(() -> plugin.getRedisManager().publishUserUpdate(player));
        return true;
    }

    @Override
    public boolean groupAdd(@NotNull String groupName, @Nullable String worldName, @NotNull String permission) {
        String context = worldName != null && !worldName.isEmpty() ? worldName : "global";

        // Group edits reuse the player PermissionAction values for granted and revoked.
        GroupPermissionChangeEvent event = new GroupPermissionChangeEvent(groupName, permission, context, PlayerPermissionChangeEvent.PermissionAction.GRANTED);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;

        Group group = plugin.getGroupManager().getGroup(groupName);
        if (group == null) return false;

        Node node = new Node(permission.toLowerCase(), true, 0L, "global", context);
        group.setPermission(node);
        // The group update is keyed by the name as passed and is published only after the save
        // completes.
        plugin.getStorageProvider().saveGroupPermission(groupName, node)
                .thenRun(() -> plugin.getRedisManager().publishGroupUpdate(groupName));
        return true;
    }

    @Override
    public boolean groupRemove(@NotNull String groupName, @Nullable String worldName, @NotNull String permission) {
        String context = worldName != null && !worldName.isEmpty() ? worldName : "global";

        GroupPermissionChangeEvent event = new GroupPermissionChangeEvent(groupName, permission, context, PlayerPermissionChangeEvent.PermissionAction.REVOKED);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;

        Group group = plugin.getGroupManager().getGroup(groupName);
        if (group == null) return false;

        // Same matching as player removal: case-insensitive name, server context global, and world
        // context from the world name.
        group.getNodes().removeIf(n -> n.permission().equalsIgnoreCase(permission) && n.serverContext().equalsIgnoreCase("global") && n.worldContext().equalsIgnoreCase(context));

        plugin.getStorageProvider().removeGroupPermission(groupName, permission, "global", context)
                .thenRun(() -> plugin.getRedisManager().publishGroupUpdate(groupName));
        return true;
    }
}
