/*
 * Replaces Bukkit's permission lookups for one player with OlaPermissions data, falling back to
 * the standard PermissibleBase when the stored nodes give no answer. Both query methods share one
 * per-user cache keyed by permission, server and current world. Before evaluating, they keep only
 * the resolved nodes scoped globally or to this server and world.
 */
package com.talbevan.olapermissions.paper.inject;

import com.talbevan.olapermissions.common.manager.UserManager;
import com.talbevan.olapermissions.common.model.Node;
import com.talbevan.olapermissions.common.model.User;
import com.talbevan.olapermissions.common.util.PermissionEvaluator;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.jetbrains.annotations.NotNull;

public class OlaPermissible extends PermissibleBase {
    private final Player player;
    private final UserManager userManager;
    /**
     * Name of this server, matched against each node's server context and part of every cache key.
     */
    private final String serverName;

    public OlaPermissible(Player player, UserManager userManager, String serverName) {
        super(player);
        this.player = player;
        this.userManager = userManager;
        this.serverName = serverName;
    }

    @Override
    public boolean isPermissionSet(@NotNull String inName) {
        User user = userManager.getUser(player.getUniqueId());
        if (user != null) {
            String worldName = player.getWorld().getName();
            // Example key: "Essentials.Fly" on server lobby in world_nether becomes
            // "essentials.fly|lobby|world_nether". The world is read on every call, so changing
            // worlds uses fresh entries.
            String cacheKey = inName.toLowerCase() + "|" + serverName + "|" + worldName;

            Boolean cached = user.getCachedPermission(cacheKey);
            // Any cached value, true or false, means the permission is set.
            if (cached != null) return true;

            List<Node> activeNodes = userManager.getResolvedNodes(user).stream()
                    .filter(n -> n.serverContext().equalsIgnoreCase("global") || n.serverContext().equalsIgnoreCase(serverName))
                    .filter(n -> n.worldContext().equalsIgnoreCase("global") || n.worldContext().equalsIgnoreCase(worldName))
                    .collect(Collectors.toList());

            // A null result means no active node decides, so nothing is cached and the call falls
            // back to Bukkit's own attachments and defaults.
            Boolean result = PermissionEvaluator.evaluate(inName, activeNodes);
            if (result != null) {
                user.cachePermission(cacheKey, result);
                return true;
            }
        }
        // Also reached when the user is not loaded.
        return super.isPermissionSet(inName);
    }

    @Override
    public boolean isPermissionSet(@NotNull Permission perm) {
        return isPermissionSet(perm.getName());
    }

    @Override
    public boolean hasPermission(@NotNull String inName) {
        User user = userManager.getUser(player.getUniqueId());
        if (user != null) {
            String worldName = player.getWorld().getName();
            String cacheKey = inName.toLowerCase() + "|" + serverName + "|" + worldName;

            Boolean cached = user.getCachedPermission(cacheKey);
            // Served from the same cache that isPermissionSet fills.
            if (cached != null) return cached;

            List<Node> activeNodes = userManager.getResolvedNodes(user).stream()
                    .filter(n -> n.serverContext().equalsIgnoreCase("global") || n.serverContext().equalsIgnoreCase(serverName))
                    .filter(n -> n.worldContext().equalsIgnoreCase("global") || n.worldContext().equalsIgnoreCase(worldName))
                    .collect(Collectors.toList());

            Boolean result = PermissionEvaluator.evaluate(inName, activeNodes);
            if (result != null) {
                // Only definite answers are cached, so undecided names are evaluated again on each
                // call.
                user.cachePermission(cacheKey, result);
                return result;
            }
        }
        return super.hasPermission(inName);
    }

    /**
     * Drops the user's memo, so answers follow changed or expired nodes. PermissibleBase's
     * constructor calls this before userManager is set.
     */
    @Override
    public void recalculatePermissions() {
        if (userManager != null) {
            User user = userManager.getUser(player.getUniqueId());
            if (user != null) user.clearCachedPermissions();
        }
        super.recalculatePermissions();
    }

    @Override
    public boolean hasPermission(@NotNull Permission perm) {
        // Delegates by name, so it shares the same cache and node filtering.
        return hasPermission(perm.getName());
    }
}
