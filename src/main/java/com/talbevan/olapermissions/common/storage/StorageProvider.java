/*
 * Persists users, groups, permission nodes and tracks to SQL tables, and loads them back into
 * in-memory models and managers. Every public method does its JDBC work inside a CompletableFuture
 * on the common fork-join pool. Each one takes a fresh connection from the DatabaseManager and
 * closes it before finishing. SQLExceptions are logged rather than passed to the future, so
 * callers see normal completion even when the database fails. Mutating methods that have API
 * events fire them on the caller's thread before the asynchronous write starts, and they discard
 * any exception from the event bus. Group loading must run before group lookups, because
 * inheritance and permission rows attach only to groups already registered in the GroupManager.
 */
package com.talbevan.olapermissions.common.storage;

import com.talbevan.olapermissions.common.api.OlaPermissionsAPI;
import com.talbevan.olapermissions.common.api.events.GroupCreateEvent;
import com.talbevan.olapermissions.common.api.events.NodeAddEvent;
import com.talbevan.olapermissions.common.api.events.NodeRemoveEvent;
import com.talbevan.olapermissions.common.api.events.UserFirstLoginEvent;
import com.talbevan.olapermissions.common.manager.GroupManager;
import com.talbevan.olapermissions.common.manager.TrackManager;
import com.talbevan.olapermissions.common.model.Group;
import com.talbevan.olapermissions.common.model.Node;
import com.talbevan.olapermissions.common.model.Track;
import com.talbevan.olapermissions.common.model.User;
import com.talbevan.olapermissions.lib.slf4j.Logger;
import com.talbevan.olapermissions.lib.slf4j.LoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class StorageProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(StorageProvider.class);
    /**
     * Source of connections. Each operation opens its own through getConnection and closes it with
     * try-with-resources, so nothing here holds a connection between calls.
     */
    private final DatabaseManager databaseManager;

    public StorageProvider(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    // --- User Operations ---

    public CompletableFuture<User> loadUser(UUID uuid, String username) {
        // Builds the User from the metadata row, then adds its permission rows, all on one
        // connection. If the metadata row is missing, a default row is inserted, but the in-memory
        // User keeps whatever its constructor gave, since no setters run on that branch. On an
        // SQLException the partly filled User is still returned, so the future never completes
        // exceptionally for database errors.
        return CompletableFuture.supplyAsync(() -> {
            User user = new User(uuid, username);
            try (Connection conn = databaseManager.getConnection()) {
                // 1. Fetch user metadata
                try (PreparedStatement stmt = conn.prepareStatement("SELECT primary_group, prefix, suffix FROM ola_users WHERE uuid = ?")) {
                    stmt.setString(1, uuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        // An existing row has its stored username refreshed to the one supplied
                        // here, which is the column getOfflineUuid searches on. A missing row goes
                        // through saveNewUser, whose SQLException propagates to the outer catch
                        // and skips the permission query.
                        if (rs.next()) {
                            user.setPrimaryGroup(rs.getString("primary_group"));
                            user.setPrefix(rs.getString("prefix"));
                            user.setSuffix(rs.getString("suffix"));
                            
                            // Update cached username
                            updateCachedUsername(conn, uuid, username);
                        } else {
                            // User does not exist, so create them in the DB with the default 'default' group
                            saveNewUser(conn, uuid, username);
                        }
                    }
                }

                // 2. Fetch user permissions
                try (PreparedStatement stmt = conn.prepareStatement("SELECT permission, value, server, world, expiry FROM ola_user_permissions WHERE uuid = ?")) {
                    stmt.setString(1, uuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            // Under JDBC rules a NULL expiry reads as 0 and a NULL value reads as
                            // false. Server and world stay null when their columns are NULL.
                            Node node = new Node(
                                rs.getString("permission"),
                                rs.getBoolean("value"),
                                rs.getLong("expiry"),
                                rs.getString("server"),
                                rs.getString("world")
                            );
                            user.setPermission(node);
                        }
                    }
                }
            } catch (SQLException e) {
                // Reached for failures in either query or in saveNewUser. updateCachedUsername
                // catches its own errors and never lands here.
                LOGGER.error("Failed to load user data for UUID: {} ({})", uuid, username, e);
            }
            return user;
        });
    }

    /**
     * Runs on loadUser's connection while loadUser's result set is still open. It logs and
     * swallows its own failure, so a stale username does not abort loading.
     */
    private void updateCachedUsername(Connection conn, UUID uuid, String username) {
        try (PreparedStatement stmt = conn.prepareStatement("UPDATE ola_users SET username = ? WHERE uuid = ?")) {
            stmt.setString(1, username);
            stmt.setString(2, uuid.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error("Failed to update cached username for UUID: {}", uuid, e);
        }
    }


    /**
     * The NodeAddEvent fires before the insert is even scheduled, so listeners see the change
     * whether or not the write later succeeds. The first flag set to true, with a null group name,
     * marks it as a user node.
     */
    public CompletableFuture<Void> saveUserPermission(UUID uuid, Node node) {
        try { 
            OlaPermissionsAPI.get().getEventBus().fire(
                new NodeAddEvent(true, uuid, null, node)
            ); 
        } catch (Exception ignored) {}
        
        // Upserts one node row. A fresh key inserts all six columns, while a key collision updates
        // only value and expiry, leaving the stored server and world untouched. SQLite takes the
        // ON CONFLICT form, MariaDB the ON DUPLICATE KEY form.
        return CompletableFuture.runAsync(() -> {
            String sql = "INSERT INTO ola_user_permissions (uuid, permission, value, server, world, expiry) VALUES (?, ?, ?, ?, ?, ?) " +
                         (databaseManager.isSqlite() ? "ON CONFLICT(uuid, permission, server, world) DO UPDATE SET value = ?, expiry = ?" : "ON DUPLICATE KEY UPDATE value = ?, expiry = ?");

            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, node.permission());
                stmt.setBoolean(3, node.value());
                stmt.setString(4, node.serverContext());
                stmt.setString(5, node.worldContext());
                stmt.setLong(6, node.expiryTimestamp());
                
                // Parameters 7 and 8 repeat value and expiry because the UPDATE clause has its own
                // placeholders. For example, re-saving an existing true node with value false and
                // expiry 0 rewrites that row to false and 0.
                stmt.setBoolean(7, node.value());
                stmt.setLong(8, node.expiryTimestamp());
                
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to save permission for user {}", uuid, e);
            }
        });
    }

    /**
     * Called only from loadUser when no metadata row exists, and it throws SQLException to that
     * caller instead of logging it. The UserFirstLoginEvent fires with a newly built User before
     * the insert, so listeners do not receive the instance that loadUser returns.
     */
    private void saveNewUser(Connection conn, UUID uuid, String username) throws SQLException {
        try { 
            OlaPermissionsAPI.get().getEventBus().fire(
                new UserFirstLoginEvent(new User(uuid, username))
            ); 
        } catch (Exception ignored) {}
        
        // New rows get primary group 'default', and empty strings rather than NULL for prefix and
        // suffix.
        String sql = "INSERT INTO ola_users (uuid, username, primary_group, prefix, suffix) VALUES (?, ?, 'default', '', '')";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, username);
            stmt.executeUpdate();
        }
    }

    // --- Group Operations ---

    public CompletableFuture<Void> loadAllGroups(GroupManager groupManager) {
        // Three passes run on one connection, and their order is required. Passes two and three
        // look groups up by name in the GroupManager, and they skip any row whose group was not
        // registered in pass one.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                // 1. Fetch all groups to construct the base nodes
                try (PreparedStatement stmt = conn.prepareStatement("SELECT * FROM ola_groups");
                     ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        Group group = new Group(rs.getString("name"), rs.getInt("weight"));
                        group.setPrefix(rs.getString("prefix"));
                        group.setSuffix(rs.getString("suffix"));
                        // Registering the group here, before any parent or permission rows are
                        // read, is what lets the later passes find it.
                        groupManager.loadGroup(group); // Save to memory first
                    }
                }
                
                // 2. Fetch inheritance (parents)
                try (PreparedStatement stmt = conn.prepareStatement("SELECT * FROM ola_group_inheritance");
                     ResultSet rs = stmt.executeQuery()) {
                    // Parent names are added as read, without checking that the parent group
                    // exists. A row whose child group is unknown is dropped.
                    while(rs.next()) {
                        Group g = groupManager.getGroup(rs.getString("group_name"));
                        if (g != null) {
                            g.getInheritedGroups().add(rs.getString("parent_group"));
                        }
                    }
                }

                // 3. Fetch permissions
                try (PreparedStatement stmt = conn.prepareStatement("SELECT * FROM ola_group_permissions");
                     ResultSet rs = stmt.executeQuery()) {
                    // Uses the same column mapping as user nodes in loadUser, so a NULL expiry
                    // becomes 0 and a NULL value becomes false.
                    while(rs.next()) {
                        Group g = groupManager.getGroup(rs.getString("group_name"));
                        if (g != null) {
                            g.setPermission(new Node(
                                rs.getString("permission"), 
                                rs.getBoolean("value"), 
                                rs.getLong("expiry"), 
                                rs.getString("server"), 
                                rs.getString("world")
                            ));
                        }
                    }
                }
            } catch (SQLException e) {
                // Groups registered before the failure stay in the GroupManager, so an error
                // mid-load leaves a partial set in memory.
                LOGGER.error("Failed to load groups into memory.", e);
            }
        });
    }

    /**
     * The GroupCreateEvent carries the name in the caller's case, while the stored row uses the
     * lowercased name.
     */
    public CompletableFuture<Void> createGroup(String name, int weight) {
        try { 
            OlaPermissionsAPI.get().getEventBus().fire(
                new GroupCreateEvent(new Group(name, weight))
            ); 
        } catch (Exception ignored) {}
        
        return CompletableFuture.runAsync(() -> {
            // For an existing group only the weight is overwritten, so a prefix and suffix set
            // earlier survive. For example, createGroup("VIP", 20) on an existing "vip" row with
            // weight 10 changes only the weight, to 20.
            String sql = "INSERT INTO ola_groups (name, weight, prefix, suffix) VALUES (?, ?, '', '') " +
                         (databaseManager.isSqlite() ? "ON CONFLICT(name) DO UPDATE SET weight = ?" : "ON DUPLICATE KEY UPDATE weight = ?");
            
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                // Lowercasing here matches the form that saveGroupPermission, setGroupPrefix and
                // setGroupSuffix use in their lookups.
                stmt.setString(1, name.toLowerCase());
                stmt.setInt(2, weight);
                stmt.setInt(3, weight);
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to create group '{}'", name, e);
            }
        });
    }

    /**
     * Mirrors saveUserPermission for group nodes. It fires the event first, with the user flag
     * false and a null UUID, then runs the same upsert keyed by the lowercased group name.
     */
    public CompletableFuture<Void> saveGroupPermission(String groupName, Node node) {
        try { 
            OlaPermissionsAPI.get().getEventBus().fire(
                new NodeAddEvent(false, null, groupName, node)
            ); 
        } catch (Exception ignored) {}
        
        return CompletableFuture.runAsync(() -> {
            String sql = "INSERT INTO ola_group_permissions (group_name, permission, value, server, world, expiry) VALUES (?, ?, ?, ?, ?, ?) " +
                         (databaseManager.isSqlite() ? "ON CONFLICT(group_name, permission, server, world) DO UPDATE SET value = ?, expiry = ?" : "ON DUPLICATE KEY UPDATE value = ?, expiry = ?");
            
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, groupName.toLowerCase());
                stmt.setString(2, node.permission());
                stmt.setBoolean(3, node.value());
                stmt.setString(4, node.serverContext());
                stmt.setString(5, node.worldContext());
                stmt.setLong(6, node.expiryTimestamp());
                
                stmt.setBoolean(7, node.value());
                stmt.setLong(8, node.expiryTimestamp());
                
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to save permission for group {}", groupName, e);
            }
        });
    }

    /**
     * The group name is lowercased to match how createGroup stores names. Nothing checks that the
     * group or user row exists, and an unknown UUID updates zero rows without error.
     */
    public CompletableFuture<Void> setUserPrimaryGroup(UUID uuid, String groupName) {
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE ola_users SET primary_group = ? WHERE uuid = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, groupName.toLowerCase());
                stmt.setString(2, uuid.toString());
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to update primary group for user '{}'", uuid, e);
            }
        });
    }

    // Utility to lookup an offline UUID blindly using the cached username
    public CompletableFuture<UUID> getOfflineUuid(String username) {
        // Matches the stored username exactly as passed. If several rows share it, the first row
        // returned wins.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("SELECT uuid FROM ola_users WHERE username = ?")) {
                stmt.setString(1, username);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return UUID.fromString(rs.getString("uuid"));
                    }
                }
            } catch (SQLException e) {
                LOGGER.error("Failed to fetch UUID for offline user '{}'", username, e);
            }
            // Null means either that no row matched or that the query failed, and callers cannot
            // tell the two apart from the result.
            return null;
        });
    }

    /**
     * Stores the string as given, with null binding SQL NULL. An unknown UUID updates nothing and
     * raises no error. The suffix, group prefix and group suffix setters below follow the same
     * pattern, with group names lowercased.
     */
    public CompletableFuture<Void> setUserPrefix(UUID uuid, String prefix) {
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE ola_users SET prefix = ? WHERE uuid = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, prefix);
                stmt.setString(2, uuid.toString());
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to update prefix for user '{}'", uuid, e);
            }
        });
    }

    public CompletableFuture<Void> setUserSuffix(UUID uuid, String suffix) {
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE ola_users SET suffix = ? WHERE uuid = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, suffix);
                stmt.setString(2, uuid.toString());
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to update suffix for user '{}'", uuid, e);
            }
        });
    }

    public CompletableFuture<Void> setGroupPrefix(String groupName, String prefix) {
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE ola_groups SET prefix = ? WHERE name = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, prefix);
                stmt.setString(2, groupName.toLowerCase());
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to update prefix for group '{}'", groupName, e);
            }
        });
    }

    public CompletableFuture<Void> setGroupSuffix(String groupName, String suffix) {
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE ola_groups SET suffix = ? WHERE name = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, suffix);
                stmt.setString(2, groupName.toLowerCase());
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to update suffix for group '{}'", groupName, e);
            }
        });
    }

    /**
     * The NodeRemoveEvent fires before the delete, whether or not a matching row exists.
     */
    public CompletableFuture<Void> removeUserPermission(UUID uuid, String permission, String serverContext, String worldContext) {
        try {
            OlaPermissionsAPI.get().getEventBus().fire(
                new NodeRemoveEvent(true, uuid, null, permission, serverContext, worldContext)
            );
        } catch (Exception ignored) {}

        return CompletableFuture.runAsync(() -> {
            // All four columns must match. A null serverContext or worldContext binds NULL, and in
            // SQL "= NULL" matches no row, so such a call deletes nothing.
            String sql = "DELETE FROM ola_user_permissions WHERE uuid = ? AND permission = ? AND server = ? AND world = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, permission);
                stmt.setString(3, serverContext);
                stmt.setString(4, worldContext);
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to remove permission '{}' for UUID: {}", permission, uuid, e);
            }
        });
    }

    /**
     * Group counterpart of removeUserPermission. The name is lowercased as in saveGroupPermission,
     * and the same null-context rule applies to the delete.
     */
    public CompletableFuture<Void> removeGroupPermission(String groupName, String permission, String serverContext, String worldContext) {
        try {
            OlaPermissionsAPI.get().getEventBus().fire(
                new NodeRemoveEvent(false, null, groupName, permission, serverContext, worldContext)
            );
        } catch (Exception ignored) {}

        return CompletableFuture.runAsync(() -> {
            String sql = "DELETE FROM ola_group_permissions WHERE group_name = ? AND permission = ? AND server = ? AND world = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, groupName.toLowerCase());
                stmt.setString(2, permission);
                stmt.setString(3, serverContext);
                stmt.setString(4, worldContext);
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to remove permission '{}' for group: {}", permission, groupName, e);
            }
        });
    }
    
    // --- Track Operations ---

    public CompletableFuture<Void> loadAllTracks(TrackManager trackManager) {
        // Each row becomes one Track handed to the TrackManager, and groups_list holds the names
        // as saveTrack joined them.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("SELECT * FROM ola_tracks");
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("name");
                    // split drops trailing empty strings, so "default,vip," gives [default, vip],
                    // while an empty column gives a single empty name. Arrays.asList wraps the
                    // array in a fixed-size list.
                    String[] groups = rs.getString("groups_list").split(",");
                    trackManager.loadTrack(new Track(name, Arrays.asList(groups)));
                }
            } catch (SQLException e) {
                LOGGER.error("Failed to load tracks into memory.", e);
            }
        });
    }

    /**
     * The names are bound as given, not lowercased as in createGroup, so callers must pass the
     * stored form.
     */
    public CompletableFuture<Void> addGroupParent(String groupName, String parentName) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("INSERT INTO ola_group_inheritance (group_name, parent_group) VALUES (?, ?)")) {
                stmt.setString(1, groupName);
                stmt.setString(2, parentName);
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to add group parent", e);
            }
        });
    }

    /**
     * Removes every row for the pair, again without lowercasing either name.
     */
    public CompletableFuture<Void> removeGroupParent(String groupName, String parentName) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("DELETE FROM ola_group_inheritance WHERE group_name = ? AND parent_group = ?")) {
                stmt.setString(1, groupName);
                stmt.setString(2, parentName);
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to remove group parent", e);
            }
        });
    }

    /**
     * Three deletes run on one connection in a fixed order: the group row, then its permission
     * rows, then inheritance rows where it is either child or parent. An SQLException in any step
     * skips the steps after it.
     */
    public CompletableFuture<Void> deleteGroup(String groupName) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                // The name is bound as given, so it must match the stored form; createGroup stores
                // names lowercased.
                try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM ola_groups WHERE name = ?")) {
                    stmt.setString(1, groupName);
                    stmt.executeUpdate();
                }
                try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM ola_group_permissions WHERE group_name = ?")) {
                    stmt.setString(1, groupName);
                    stmt.executeUpdate();
                }
                // Binding the name twice clears both directions, so no stored inheritance row
                // names the deleted group as a parent any more.
                try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM ola_group_inheritance WHERE group_name = ? OR parent_group = ?")) {
                    stmt.setString(1, groupName);
                    stmt.setString(2, groupName);
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                LOGGER.error("Failed to delete group '{}'", groupName, e);
            }
        });
    }

    /**
     * Removes the track row by exact name. The in-memory TrackManager is not touched here.
     */
    public CompletableFuture<Void> deleteTrack(String trackName) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("DELETE FROM ola_tracks WHERE name = ?")) {
                stmt.setString(1, trackName);
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to delete track '{}'", trackName, e);
            }
        });
    }

    /**
     * Upserts the whole track as one row and replaces its group list on conflict.
     */
    public CompletableFuture<Void> saveTrack(Track track) {
        return CompletableFuture.runAsync(() -> {
            String sql;
            // The SQLite branch uses ON CONFLICT on the name column, the other branch the ON
            // DUPLICATE KEY form, and both update only groups_list.
            if (databaseManager.isSqlite()) {
                sql = "INSERT INTO ola_tracks (name, groups_list) VALUES (?, ?) " +
                      "ON CONFLICT(name) DO UPDATE SET groups_list = ?";
            } else {
                sql = "INSERT INTO ola_tracks (name, groups_list) VALUES (?, ?) " +
                      "ON DUPLICATE KEY UPDATE groups_list = ?";
            }
            
            // This comma-joined form is what loadAllTracks splits. For example, groups [default,
            // vip, admin] are stored as "default,vip,admin".
            String groupsList = String.join(",", track.getGroups());
            
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, track.getName());
                stmt.setString(2, groupsList);
                // The third parameter repeats the list for the update clause.
                stmt.setString(3, groupsList);
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.error("Failed to save track '{}'", track.getName(), e);
            }
        });
    }
}
