/*
 * The export's mapping into storage (weight, highest prefix, parents, contexts, expiry, value,
 * tracks, users' primary group and memberships) and the failure on a file that is no export.
 */
package com.talbevan.olapermissions;

import com.talbevan.olapermissions.common.manager.GroupManager;
import com.talbevan.olapermissions.common.manager.TrackManager;
import com.talbevan.olapermissions.common.model.Group;
import com.talbevan.olapermissions.common.model.Node;
import com.talbevan.olapermissions.common.model.User;
import com.talbevan.olapermissions.common.storage.DatabaseManager;
import com.talbevan.olapermissions.common.storage.StorageProvider;
import com.talbevan.olapermissions.common.util.LuckPermsMigrator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LuckPermsMigratorTest {
    /**
     * PluginJobsTest imports the same text. The data covers several cases: a group key in mixed
     * case, a parent in mixed case, two prefix priorities, a server list with a single world, an
     * explicit false value, an expiry in seconds, and a user whose suffix is a meta node.
     */
    static final String EXPORT = """
            {"groups": {
              "Mod": {"nodes": [{"key": "weight.50"}, {"key": "group.Default"}, {"key": "prefix.5.[m]"}, {"key": "prefix.20.[Mod]"},
                                {"key": "suffix.1.!"}, {"key": "kick.use", "context": {"server": ["s1", "s2"], "world": "nether"}}]},
              "default": {"nodes": [{"key": "chat.use", "value": false, "type": "permission"}]}},
             "tracks": {"staff": {"groups": ["default", "mod"]}},
             "users": {"00000000-0000-4000-8000-000000000001": {"username": "Alice", "primaryGroup": "mod",
                "nodes": [{"key": "group.mod"}, {"key": "temp.x", "expiry": 4102444800}, {"key": "suffix.3.*"}]}}}
            """;

    @TempDir
    Path folder;

    /**
     * Builds a new StorageProvider on SQLite in the test's folder. Host, port and credentials are
     * passed as null or 0.
     */
    private StorageProvider storage() {
        DatabaseManager database = new DatabaseManager();
        database.initDatabase("SQLITE", folder.toFile(), null, 0, null, null, null);
        return new StorageProvider(database);
    }

    @Test
    void anExportIsStoredWithItsMeaning() throws Exception {
        Path file = Files.writeString(folder.resolve("luckperms-export.json"), EXPORT);
        StorageProvider storage = storage();
        // join blocks until every write is stored and rethrows a failure, so the assertions below
        // read finished data.
        LuckPermsMigrator.runMigration(file.toFile(), storage).join();

        GroupManager groups = new GroupManager();
        storage.loadAllGroups(groups).join();
        // The export key was "Mod", yet the group is read back as "mod".
        Group mod = groups.getGroup("mod");
        assertEquals(50, mod.getWeight());
        assertEquals("[Mod]", mod.getPrefix());
        assertEquals("!", mod.getSuffix());
        // The parent came from "group.Default" and is expected lower-cased. With a single element,
        // the set's order cannot matter.
        assertEquals(List.of("default"), List.copyOf(mod.getInheritedGroups()));
        // Only kick.use is left as a node: weight, prefix, suffix and parent nodes are not stored.
        // Its server is "s1", the first of the list, and its world is "nether".
        assertEquals(List.of(new Node("kick.use", true, 0L, "s1", "nether")), List.copyOf(mod.getNodes()));
        // The explicit "value": false survives, and the missing context gives "global" for both
        // server and world.
        assertEquals(List.of(new Node("chat.use", false, 0L, "global", "global")), List.copyOf(groups.getGroup("default").getNodes()));

        TrackManager tracks = new TrackManager();
        storage.loadAllTracks(tracks).join();
        // Track order follows the export's array.
        assertEquals(List.of("default", "mod"), tracks.getTrack("staff").getGroups());

        // loadUser reads the user that the migration stored under this UUID.
        User alice = storage.loadUser(UUID.fromString("00000000-0000-4000-8000-000000000001"), "Alice").join();
        assertEquals("mod", alice.getPrimaryGroup());
        // "suffix.3.*" gives the text "*" after the priority and its dot.
        assertEquals("*", alice.getSuffix());
        Map<String, Long> nodes = alice.getNodes().stream().collect(Collectors.toMap(Node::permission, Node::expiryTimestamp));
        // The membership node is kept with no expiry. The expiry of temp.x went from seconds to
        // milliseconds, and the suffix node is not among the nodes.
        assertEquals(Map.of("group.mod", 0L, "temp.x", 4102444800000L), nodes);
    }

    @Test
    void aFileThatIsNoExportFails() throws Exception {
        // "groups" holds an array, so reading it as an object throws inside the async task. join
        // wraps that in CompletionException.
        Path file = Files.writeString(folder.resolve("luckperms-export.json"), "{\"groups\": [1, 2]}");
        assertThrows(CompletionException.class, () -> LuckPermsMigrator.runMigration(file.toFile(), storage()).join());
    }
}
