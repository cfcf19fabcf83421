/*
 * Provides chat metadata for players and groups from the plugin's in-memory users and groups.
 * Every getter ignores the world argument and returns "" for an unknown user or group, or for a
 * missing value. All setters go through setPlayerMeta or setGroupMeta. These accept only the
 * prefix and suffix keys, fire a cancellable change event carrying the old and new values, update
 * the cached model, and write to storage asynchronously. Only after that write completes do they
 * publish a Redis update, so other servers reload the stored value.
 */
package com.talbevan.olapermissions.paper.hook;

import com.talbevan.olapermissions.common.model.Group;
import com.talbevan.olapermissions.common.model.User;
import com.talbevan.olapermissions.paper.OlaPaperPlugin;
import com.talbevan.olavault.api.Chat;
import com.talbevan.olavault.api.events.GroupMetaChangeEvent;
import com.talbevan.olavault.api.events.PlayerMetaChangeEvent;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlaVaultChatProvider implements Chat {

    private final OlaPaperPlugin plugin;

    public OlaVaultChatProvider(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getName() {
        return "OlaPermissionsChat";
    }

    @Override
    public boolean isEnabled() {
        // Reports the plugin's own enabled state, so the service reads as disabled once the plugin
        // is disabled.
        return plugin.isEnabled();
    }

    @Override
    public @Nullable String getPlayerPrefix(@NotNull UUID player) {
        return getPlayerPrefix(null, player);
    }

    @Override
    public @Nullable String getPlayerPrefix(@Nullable String world, @NotNull UUID player) {
        User user = plugin.getUserManager().getUser(player);
        // Returns "" rather than null for uncached users, even though the signature allows null.
        return user != null ? plugin.getUserManager().getResolvedPrefix(user) : "";
    }

    @Override
    public @Nullable String getPlayerSuffix(@NotNull UUID player) {
        return getPlayerSuffix(null, player);
    }

    @Override
    public @Nullable String getPlayerSuffix(@Nullable String world, @NotNull UUID player) {
        User user = plugin.getUserManager().getUser(player);
        return user != null ? plugin.getUserManager().getResolvedSuffix(user) : "";
    }

    @Override
    public @Nullable String getGroupPrefix(@Nullable String world, @NotNull String group) {
        Group g = plugin.getGroupManager().getGroup(group);
        if (g == null) return "";
        // A group whose prefix is null reads as "", so callers cannot tell an unset prefix from an
        // empty one.
        return g.getPrefix() != null ? g.getPrefix() : "";
    }

    @Override
    public @Nullable String getGroupSuffix(@Nullable String world, @NotNull String group) {
        Group g = plugin.getGroupManager().getGroup(group);
        if (g == null) return "";
        return g.getSuffix() != null ? g.getSuffix() : "";
    }

    @Override
    public void setPlayerPrefix(@NotNull UUID player, @Nullable String prefix) {
        // Player setters always pass a null world; the world only ever reaches the change event.
        setPlayerMeta(player, null, "prefix", prefix);
    }

    @Override
    public void setPlayerSuffix(@NotNull UUID player, @Nullable String suffix) {
        setPlayerMeta(player, null, "suffix", suffix);
    }

    @Override
    public void setGroupPrefix(@NotNull String group, @Nullable String world, @Nullable String prefix) {
        setGroupMeta(group, world, "prefix", prefix);
    }

    @Override
    public void setGroupSuffix(@NotNull String group, @Nullable String world, @Nullable String suffix) {
        setGroupMeta(group, world, "suffix", suffix);
    }

    @Override
    public @Nullable String getPlayerMeta(@NotNull UUID player, @Nullable String world, @NotNull String key) {
        if (key.equalsIgnoreCase("prefix")) return getPlayerPrefix(world, player);
        if (key.equalsIgnoreCase("suffix")) return getPlayerSuffix(world, player);
        // Key matching ignores case; any key other than prefix or suffix reads as null.
        return null;
    }

    @Override
    public void setPlayerMeta(@NotNull UUID player, @Nullable String world, @NotNull String key, @Nullable String value) {
        User user = plugin.getUserManager().getUser(player);
        // Uncached users are left unchanged and no event is fired.
        if (user == null) return;

        // A null value is stored as "", so clearing a prefix writes an empty string, not a null.
        String safeValue = value == null ? "" : value;
        String oldValue = getPlayerMeta(player, world, key);

        PlayerMetaChangeEvent.MetaType metaType;
        if (key.equalsIgnoreCase("prefix")) {
            metaType = PlayerMetaChangeEvent.MetaType.PREFIX;
        } else if (key.equalsIgnoreCase("suffix")) {
            metaType = PlayerMetaChangeEvent.MetaType.SUFFIX;
        } else {
            // Unknown keys return here without firing an event or touching storage.
            return;
        }
        
        PlayerMetaChangeEvent event = new PlayerMetaChangeEvent(
                player, metaType, null, world, oldValue, safeValue
        );
        // callEvent runs the listeners synchronously; if one cancels, the cache, storage and Redis
        // are all left unchanged.
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;

        if (metaType == PlayerMetaChangeEvent.MetaType.PREFIX) {
            // The cache changes immediately, but publishing waits for the storage write. If that
            // future completes exceptionally, thenRun skips its action and no update is published.
            user.setPrefix(safeValue);
            plugin.getStorageProvider().setUserPrefix(player, safeValue).thenRun(() ->
                    plugin.getRedisManager().publishUserUpdate(player));
        } else {
            user.setSuffix(safeValue);
            plugin.getStorageProvider().setUserSuffix(player, safeValue).thenRun(() ->
                    plugin.getRedisManager().publishUserUpdate(player));
        }
    }

    @Override
    public @Nullable String getGroupMeta(@NotNull String group, @Nullable String world, @NotNull String key) {
        if (key.equalsIgnoreCase("prefix")) return getGroupPrefix(world, group);
        if (key.equalsIgnoreCase("suffix")) return getGroupSuffix(world, group);
        return null;
    }

    @Override
    public void setGroupMeta(@NotNull String group, @Nullable String world, @NotNull String key, @Nullable String value) {
        Group g = plugin.getGroupManager().getGroup(group);
        // An unknown group name is a no-op, with no event fired.
        if (g == null) return;

        String safeValue = value == null ? "" : value;
        String oldValue = getGroupMeta(group, world, key);

        PlayerMetaChangeEvent.MetaType metaType;
        if (key.equalsIgnoreCase("prefix")) {
            metaType = PlayerMetaChangeEvent.MetaType.PREFIX;
        } else if (key.equalsIgnoreCase("suffix")) {
            metaType = PlayerMetaChangeEvent.MetaType.SUFFIX;
        } else {
            return;
        }

        // The group event reuses the MetaType enum from PlayerMetaChangeEvent to label prefix and
        // suffix.
        GroupMetaChangeEvent event = new GroupMetaChangeEvent(
                group, metaType, null, world, oldValue, safeValue
        );
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;

        if (metaType == PlayerMetaChangeEvent.MetaType.PREFIX) {
            g.setPrefix(safeValue);
            // After the write, publishGroupUpdate makes each receiving server reload all groups
            // and refresh every online player there.
            plugin.getStorageProvider().setGroupPrefix(group, safeValue).thenRun(() ->
                    plugin.getRedisManager().publishGroupUpdate(group));
        } else {
            g.setSuffix(safeValue);
            plugin.getStorageProvider().setGroupSuffix(group, safeValue).thenRun(() ->
                    plugin.getRedisManager().publishGroupUpdate(group));
        }
    }
}
