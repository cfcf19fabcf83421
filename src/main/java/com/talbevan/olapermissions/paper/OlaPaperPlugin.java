/*
 * Brings the permissions plugin up on a Paper server and holds the shared managers that the hooks,
 * command and listener reach through its getters. onEnable builds everything in a fixed order:
 * config, database, storage, then groups and tracks loaded synchronously, and only then Redis, the
 * hooks, the static API, the listener and the command, so each consumer finds its managers already
 * filled. Remote Redis messages come back through handleRemoteUserUpdate and
 * handleRemoteGroupUpdate. These reload from storage and then refresh Bukkit permissions on the
 * main thread. A repeating async task drops expired nodes from online users and loaded groups
 * every minute, and onDisable shuts Redis and then the database.
 */
package com.talbevan.olapermissions.paper;

import com.talbevan.olapermissions.common.api.OlaPermissionsAPI;
import com.talbevan.olapermissions.common.api.events.NodeExpireEvent;
import com.talbevan.olapermissions.common.manager.GroupManager;
import com.talbevan.olapermissions.common.manager.TrackManager;
import com.talbevan.olapermissions.common.manager.UserManager;
import com.talbevan.olapermissions.common.model.Group;
import com.talbevan.olapermissions.common.model.User;
import com.talbevan.olapermissions.common.network.RedisManager;
import com.talbevan.olapermissions.common.storage.DatabaseManager;
import com.talbevan.olapermissions.common.storage.StorageProvider;
import com.talbevan.olapermissions.lib.bstats.bukkit.Metrics;
import com.talbevan.olapermissions.paper.command.OlaCommand;
import com.talbevan.olapermissions.paper.hook.OlaExpansion;
import com.talbevan.olapermissions.paper.hook.OlaVaultChatProvider;
import com.talbevan.olapermissions.paper.hook.OlaVaultPermissionProvider;
import com.talbevan.olapermissions.paper.listener.ConnectionListener;
import com.talbevan.olavault.api.Chat;
import com.talbevan.olavault.api.Permissions;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class OlaPaperPlugin extends JavaPlugin {

    /**
     * These fields are assigned only inside onEnable, so every getter returns null if it is called
     * before enabling or after enabling stopped early.
     */
    private DatabaseManager databaseManager;
    private StorageProvider storageProvider;
    private GroupManager groupManager;
    private UserManager userManager;
    private TrackManager trackManager;
    private RedisManager redisManager;

    private String serverName;

    @Override
    public void onEnable() {
        // 1. Configuration Load
        saveDefaultConfig();
        FileConfiguration config = getConfig();

        // Defaults to "global" when the config has no key, and is passed to the connection
        // listener as this server's context.
        this.serverName = config.getString("server-name", "global");

        // 2. Database Init
        this.databaseManager = new DatabaseManager();
        // The type defaults to SQLITE and the plugin data folder is passed in. The host, port and
        // credential values take the defaults shown when the config leaves them out.
        databaseManager.initDatabase(
                config.getString("database.type", "SQLITE"),
                getDataFolder(),
                config.getString("database.host", "127.0.0.1"),
                config.getInt("database.port", 3306),
                config.getString("database.name", "olapermissions"),
                config.getString("database.username", "ola"),
                config.getString("database.password", "admin")
        );

        // 3. Storage Abstraction & Managers Loading
        this.storageProvider = new StorageProvider(databaseManager);
        
        this.groupManager = new GroupManager();
        // join blocks the enable thread until every group is loaded, so UserManager and the hooks
        // registered later never see an empty group set.
        storageProvider.loadAllGroups(groupManager).join();

        // UserManager takes the already loaded GroupManager, which its prefix and suffix
        // resolution uses.
        this.userManager = new UserManager(groupManager);
        
        this.trackManager = new TrackManager();
        // join also blocks here, so tracks are in memory before the command is registered.
        storageProvider.loadAllTracks(trackManager).join();

        // 4. Redis Init
        if (config.getBoolean("redis.enabled", false)) {
            // The two method references are the callbacks for user and group changes published by
            // other servers.
            this.redisManager = new RedisManager(
                    config.getString("redis.host", "127.0.0.1"),
                    config.getInt("redis.port", 6379),
                    config.getString("redis.password", ""),
                    this::handleRemoteUserUpdate,
                    this::handleRemoteGroupUpdate
            );
        } else {
            // A RedisManager is still built with null settings, so getRedisManager is non-null
            // after enabling and callers such as the chat provider can publish without a null
            // check. Without Redis it hands each change straight to the same callbacks.
            this.redisManager = new RedisManager(null, 0, null, this::handleRemoteUserUpdate, this::handleRemoteGroupUpdate);
        }

        // 5. Hooks (PAPI)
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Registered only when PlaceholderAPI is installed, so the expansion class is touched
            // only in that case.
            new OlaExpansion(this).register();
            getLogger().info("Successfully hooked into PlaceholderAPI.");
        }

        // 6. Bind OlaVault Providers Hooks
        if (getServer().getPluginManager().getPlugin("OlaVault") != null) {
            // Register Permissions Integration
            OlaVaultPermissionProvider olaPerms = new OlaVaultPermissionProvider(this);
            // The permissions and chat providers are registered as services at High priority under
            // their service interfaces.
            getServer().getServicesManager().register(Permissions.class, olaPerms, this, ServicePriority.High);
            getLogger().info("Successfully registered OlaVault Permissions Provider!");

            // Register Chat Integration
            OlaVaultChatProvider olaChat = new OlaVaultChatProvider(this);
            getServer().getServicesManager().register(Chat.class, olaChat, this, ServicePriority.High);
            getLogger().info("Successfully registered OlaVault Chat Provider!");
        }

        // 7. Register Context API
        OlaPermissionsAPI.register(userManager, groupManager, storageProvider);

        // 8. Register listeners
        getServer().getPluginManager().registerEvents(new ConnectionListener(storageProvider, userManager, serverName), this);

        // 9. Init bStats Metrics
        int pluginId = 33840;
        new Metrics(this, pluginId);

        // 10. Check for updates
        new UpdateChecker(this, "ExampleAuthor", "OlaPermissions").getVersion((latestVersion) -> {
            // Any string difference counts as an update, so a local version newer than the remote
            // one still logs the warning.
            if (!this.getDescription().getVersion().equals(latestVersion)) {
                getLogger().warning("There is a new update available for OlaPermissions! You are running v" + this.getDescription().getVersion() + " but v" + latestVersion + " is available.");
                getLogger().warning("Download it at: https://hangar.papermc.io/ExampleAuthor/OlaPermissions");
            }
        });

        // 11. Register Command
        OlaCommand cmd = new OlaCommand(this);
        // getCommand returns null when "ola" is not declared in the plugin descriptor, so
        // requireNonNull throws and enabling fails rather than leaving the command unbound.
        Objects.requireNonNull(getCommand("ola")).setExecutor(cmd);
        Objects.requireNonNull(getCommand("ola")).setTabCompleter(cmd);

        // 12. Start Temporary Permission Scheduler
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            // One timestamp is taken per run, so all nodes in a sweep are compared against the
            // same instant.
            long now = System.currentTimeMillis();
            for (Player player : Bukkit.getOnlinePlayers()) {
                User user = userManager.getUser(player.getUniqueId());
                if (user == null) continue;

                // removeIf returns true only if at least one node was removed. An expiry of 0 or
                // less marks a permanent node. With expiry 1000, a now of 1000 keeps the node and
                // a now of 1001 removes it.
                boolean hasExpiredNodes = user.getNodes().removeIf(node -> {
                    boolean expired = node.expiryTimestamp() > 0 && now > node.expiryTimestamp();
                    if (expired) {
                        try {
                            // A listener exception is swallowed, so the predicate still returns
                            // true and the node is removed anyway.
                            OlaPermissionsAPI.get().getEventBus().fire(new NodeExpireEvent(user, node));
                        } catch (Exception e) {
                            // Failures while firing the expiry event are ignored
                        }
                    }
                    return expired;
                });

                if (hasExpiredNodes) {
                    // Permissions and the command tree are refreshed, on the main thread, only for
                    // players who actually lost a node in this run.
                    Bukkit.getScheduler().runTask(this, () -> {
                        player.recalculatePermissions();
                        player.updateCommands();
                    });
                }
            }

            // Expired nodes of loaded groups are dropped too. Any player may inherit them, so when
            // one went, every online player is refreshed on the main thread, as for a group update.
            boolean groupNodesExpired = false;
            for (Group group : groupManager.getGroups()) {
                groupNodesExpired |= group.getNodes().removeIf(node -> node.expiryTimestamp() > 0 && now > node.expiryTimestamp());
            }
            if (groupNodesExpired) {
                Bukkit.getScheduler().runTask(this, () -> {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        player.recalculatePermissions();
                        player.updateCommands();
                    }
                });
            }
        }, 20 * 60, 20 * 60); // Run every minute (60 seconds)

        getLogger().info("OlaPermissions enabled on context: " + serverName);
    }

    /**
     * Only players online on this server are reloaded; changes for anyone else are ignored, since
     * they have no live permissions to refresh here.
     */
    private void handleRemoteUserUpdate(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            // The reloaded user replaces the cached one before the permission refresh, so the
            // refresh reads the new nodes.
            storageProvider.loadUser(uuid, player.getName()).thenAccept(updatedUser -> {
                userManager.cacheUser(updatedUser);
                
                // Update Bukkit permissions on main thread
                Bukkit.getScheduler().runTask(this, () -> {
                    player.recalculatePermissions();
                    player.updateCommands();
                });
            });
        }
    }

    private void handleRemoteGroupUpdate(String groupName) {
        // The whole group set is reloaded, whatever group was named. The reload replaces every
        // group that storage holds, so a named group it left in place was deleted and leaves
        // memory. The log line runs on the completion thread right after the refresh is scheduled.
        Group before = groupManager.getGroup(groupName);
        storageProvider.loadAllGroups(groupManager).thenRun(() -> {
            if (before != null && groupManager.getGroup(groupName) == before) groupManager.unloadGroup(groupName);
            // Rerun recalculatePermissions for all players on main thread
            Bukkit.getScheduler().runTask(this, () -> {
                // Every online player is refreshed because any of them may inherit from the
                // changed group.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.recalculatePermissions();
                    player.updateCommands();
                }
            });
            getLogger().info("Synced group update for: " + groupName);
        });
    }

    @Override
    public void onDisable() {
        // The null checks cover an enable that stopped before these fields were assigned. Redis is
        // shut down before the database is closed.
        if (redisManager != null) {
            redisManager.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
    }

    public StorageProvider getStorageProvider() {
        return storageProvider;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public TrackManager getTrackManager() {
        return trackManager;
    }

    public RedisManager getRedisManager() {
        return redisManager;
    }

    public String getServerName() {
        return serverName;
    }
}
