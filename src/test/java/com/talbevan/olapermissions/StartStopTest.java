/*
 * Start and stop: config, database and tables, stored groups and tracks loaded, hooks, API,
 * listener, command, bStats and the update check at start; the database closed at stop.
 */
package com.talbevan.olapermissions;

import com.talbevan.olapermissions.common.api.OlaPermissionsAPI;
import com.talbevan.olapermissions.common.model.Track;
import com.talbevan.olapermissions.common.storage.DatabaseManager;
import com.talbevan.olapermissions.common.storage.StorageProvider;
import com.talbevan.olavault.api.Chat;
import com.talbevan.olavault.api.Permissions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.talbevan.olapermissions.TestServer.await;
import static com.talbevan.olapermissions.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Seeds storage, starts the plugin through TestServer, checks what start-up loaded and registered,
 * then stops the server and checks that storage no longer answers.
 */
class StartStopTest {
    /** Held here, so the logger that the plugin gets by name keeps this test's handler. */
    private static final Logger PLUGIN_LOGGER = Logger.getLogger("OlaPermissions");

    @TempDir
    Path folder;

    @Test
    void job1_job18_job19_startBringsEverythingUpAndStopClosesTheDatabase() throws Exception {
        // The list is copy-on-write because the handler's publish may run on other threads, such
        // as during the update check, while await reads the list on the test thread.
        List<String> log = new CopyOnWriteArrayList<>();
        // The handler is attached before the server starts so that the enable message is caught.
        // It keeps only the raw message, so contains and startsWith match the message text itself.
        PLUGIN_LOGGER.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        DatabaseManager database = new DatabaseManager();
        // This is the same folder that TestServer gives the plugin as its data folder, so the
        // plugin later opens this database file. Only the folder is given; the server, port and
        // credential arguments are null or zero.
        database.initDatabase("SQLITE", folder.resolve("plugins/OlaPermissions").toFile(), null, 0, null, null, null);
        StorageProvider storage = new StorageProvider(database);
        // Each join waits for the write to finish, so the group and track are stored before the
        // database is closed and the plugin starts.
        storage.createGroup("stored", 3).join();
        storage.saveTrack(new Track("path", List.of("stored"))).join();
        database.close();

        // Building TestServer enables the plugin, so every check below runs on a plugin that has
        // already started.
        TestServer s = new TestServer(folder);
        assertTrue(log.contains("OlaPermissions enabled on context: global"), log.toString());
        assertEquals(3, s.plugin.getGroupManager().getGroup("stored").getWeight());
        assertNotNull(s.plugin.getTrackManager().getTrack("path"));
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/OlaPermissions/database.db"));
             ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name LIKE 'ola_%'")) {
            // Six ola_ tables are expected. In LIKE, the underscore matches any single character,
            // so any name of at least four characters that starts with ola is counted.
            assertEquals(6, rs.getInt(1));
        }
        // A non-null load of the Permissions and Chat services shows that the hooks were
        // registered with the server.
        assertNotNull(s.server.load(Permissions.class));
        assertNotNull(s.server.load(Chat.class));
        assertTrue(OlaPermissionsAPI.get().groupExists("stored"));
        assertTrue(Files.exists(folder.resolve("plugins/bStats/config.yml")));
        s.run("join Una", "Una joined");
        // Una has no group set, so the primary-group placeholder resolves to default.
        s.run("papi parse Una %ola_primary_group%", "default");
        s.run("ola group list", "- stored (Weight: 3)");
        // The update check logs its warning asynchronously, so await polls for up to ten seconds
        // instead of asserting at once.
        await(() -> log.stream().anyMatch(line -> line.startsWith("Unable to check for updates")), "the update check's warning");
        // Joining stored Una under the name-based UUID that TestServer.uuid derives from
        // OfflinePlayer:Una.
        assertEquals(uuid("Una"), s.plugin.getStorageProvider().getOfflineUuid("Una").join());

        s.server.stop();
        assertFalse(s.plugin.isEnabled());
        // After stop, the same lookup gives null instead of Una's UUID, which is how the test sees
        // that the database was closed.
        assertNull(s.plugin.getStorageProvider().getOfflineUuid("Una").join());
    }
}
