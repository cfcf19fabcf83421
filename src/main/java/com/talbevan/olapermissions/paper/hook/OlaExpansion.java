/*
 * Serves the %ola_...% placeholders from the cached user: prefix and suffix resolved through
 * UserManager, and the primary group straight from the user.
 */
package com.talbevan.olapermissions.paper.hook;

import com.talbevan.olapermissions.common.model.User;
import com.talbevan.olapermissions.paper.OlaPaperPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class OlaExpansion extends PlaceholderExpansion {

    private final OlaPaperPlugin plugin;

    public OlaExpansion(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "ola";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return "0.0.3-DEV";
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A null player, or a user not in the cache (for example an offline player), renders as an
        // empty string rather than as an unknown placeholder.
        if (player == null) return "";

        User user = plugin.getUserManager().getUser(player.getUniqueId());
        if (user == null) return "";

        // Resolve the requested placeholder; unknown ones yield null
        return switch (params.toLowerCase()) {
            // params is lower-cased, so %ola_Prefix% and %ola_prefix% both land here.
            case "prefix" -> plugin.getUserManager().getResolvedPrefix(user);
            case "suffix" -> plugin.getUserManager().getResolvedSuffix(user);
            case "primary_group" -> user.getPrimaryGroup();
            default -> null;
        };
    }
}
