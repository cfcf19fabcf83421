/*
 * Sets up pooled JDBC access to either a local SQLite file or a MariaDB server and makes sure the
 * permission schema exists. initDatabase must be called first: it picks the backend from the type
 * string, configures a Hikari pool and then creates the six tables if they are missing. Other code
 * borrows connections through getConnection and is responsible for closing them, while isSqlite
 * lets callers choose dialect-specific SQL. close ends the pool when the program stops.
 */
package com.talbevan.olapermissions.common.storage;

import com.talbevan.olapermissions.lib.slf4j.Logger;
import com.talbevan.olapermissions.lib.slf4j.LoggerFactory;
import com.talbevan.olapermissions.libs.hikari.HikariConfig;
import com.talbevan.olapermissions.libs.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseManager.class);
    private HikariDataSource dataSource;

    /**
     * Set by initDatabase and read by initTables to pick column and constraint syntax; false until
     * then.
     */
    private boolean isSqlite;

    public boolean isSqlite() {
        return isSqlite;
    }

    public void initDatabase(String type, File dataFolder, String host, int port, String database, String username, String password) {
        HikariConfig config = new HikariConfig();

        // Any other type, compared without case and including null, selects MariaDB.
        this.isSqlite = "SQLITE".equalsIgnoreCase(type);

        if (isSqlite) {
            // Creates the folder and any missing parents so the database file can be created
            // inside it.
            if (!dataFolder.exists()) dataFolder.mkdirs();
            File dbFile = new File(dataFolder, "database.db");

            config.setDriverClassName("org.sqlite.JDBC");
            config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
            config.setPoolName("OlaPermissionsPool-SQLite");
            // Only one connection ever exists for the file, so a caller holding it makes every
            // other getConnection wait until it is closed.
            config.setMaximumPoolSize(1);
        } else {

            // The driver is loaded from the bundled package path rather than the usual MariaDB
            // one.
            config.setDriverClassName("com.talbevan.olapermissions.libs.mariadb.jdbc.Driver");
            config.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + database + "?createDatabaseIfNotExist=true&useGSSAPI=false");
            config.setUsername(username);
            config.setPassword(password);

            // The pool keeps between 2 and 10 server connections.
            config.setMaximumPoolSize(10);
            config.setMinimumIdle(2);
            config.setPoolName("OlaPermissionsPool-MariaDB");

            // Driver-side prepared statement cache: up to 250 statements, each at most 2048
            // characters of SQL.
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        }

        // The pool must exist before initTables, which borrows its first connection through
        // getConnection.
        this.dataSource = new HikariDataSource(config);
        initTables();
    }

    public Connection getConnection() throws SQLException {
        // Guards against use before initDatabase has built the pool.
        if (dataSource == null) throw new IllegalStateException("DatabaseManager is not initialized.");
        return dataSource.getConnection();
    }

    public void close() {
        // Does nothing when never initialised or already closed, so repeated calls are harmless.
        if (dataSource != null && !dataSource.isClosed()) dataSource.close();
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this on each start is harmless, but existing
     * tables are never altered to match a changed definition.
     */
    private void initTables() {
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {

            // SQLite only auto-increments a column declared exactly as INTEGER PRIMARY KEY, while
            // MariaDB uses AUTO_INCREMENT.
            String autoInc = isSqlite ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "INT AUTO_INCREMENT PRIMARY KEY";

            // Allows at most one row per group, permission, server and world; a second insert for
            // the same combination is rejected by the database.
            String uniqueGroup = isSqlite
                    ? "UNIQUE (group_name, permission, server, world)"
                    : "UNIQUE KEY unique_group_perm (group_name, permission, server, world)";

            String uniqueUser = isSqlite
                    ? "UNIQUE (uuid, permission, server, world)"
                    : "UNIQUE KEY unique_user_perm (uuid, permission, server, world)";

            stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS ola_groups (" +
                            "name VARCHAR(36) PRIMARY KEY, " +
                            "prefix VARCHAR(100) DEFAULT '', " +
                            "suffix VARCHAR(100) DEFAULT '', " +
                            "weight INT NOT NULL DEFAULT 0" +
                            ");"
            );

            // The composite key stops the same parent from being linked to one group twice.
            stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS ola_group_inheritance (" +
                            "group_name VARCHAR(36) NOT NULL, " +
                            "parent_group VARCHAR(36) NOT NULL, " +
                            "PRIMARY KEY (group_name, parent_group)" +
                            ");"
            );

            // world falls back to 'global' and expiry to 0 when an insert omits them.
            stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS ola_group_permissions (" +
                            "id " + autoInc + ", " +
                            "group_name VARCHAR(36) NOT NULL, " +
                            "permission VARCHAR(100) NOT NULL, " +
                            "value BOOLEAN NOT NULL, " +
                            "server VARCHAR(50) NOT NULL, " +
                            "world VARCHAR(50) NOT NULL DEFAULT 'global', " +
                            "expiry BIGINT NOT NULL DEFAULT 0, " +
                            uniqueGroup +
                            ");"
            );

            // primary_group defaults to the name 'default' when an insert leaves it out.
            stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS ola_users (" +
                            "uuid VARCHAR(36) PRIMARY KEY, " +
                            "username VARCHAR(16) NOT NULL, " +
                            "prefix VARCHAR(100) DEFAULT '', " +
                            "suffix VARCHAR(100) DEFAULT '', " +
                            "primary_group VARCHAR(36) NOT NULL DEFAULT 'default'" +
                            ");"
            );

            stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS ola_user_permissions (" +
                            "id " + autoInc + ", " +
                            "uuid VARCHAR(36) NOT NULL, " +
                            "permission VARCHAR(100) NOT NULL, " +
                            "value BOOLEAN NOT NULL, " +
                            "server VARCHAR(50) NOT NULL, " +
                            "world VARCHAR(50) NOT NULL DEFAULT 'global', " +
                            "expiry BIGINT NOT NULL DEFAULT 0, " +
                            uniqueUser +
                            ");"
            );

            // A track keeps all its groups in one text column rather than in rows of a separate
            // table.
            stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS ola_tracks (" +
                            "name VARCHAR(36) PRIMARY KEY, " +
                            "groups_list TEXT NOT NULL" +
                            ");"
            );

        } catch (SQLException e) {
            // The error is logged, not rethrown, so initDatabase still returns normally and later
            // queries fail on missing tables.
            LOGGER.error("Failed to initialize database tables.", e);
        }
    }
}
