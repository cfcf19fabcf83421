/*
 * StorageProvider's operations on SQLite and on the MariaDB server that .ci/run starts with
 * config.yml's database, user and password: upserts, removals, parents, deletes and tracks.
 */
package com.talbevan.olapermissions;

import com.talbevan.olapermissions.common.manager.GroupManager;
import com.talbevan.olapermissions.common.manager.TrackManager;
import com.talbevan.olapermissions.common.model.Group;
import com.talbevan.olapermissions.common.model.Node;
import com.talbevan.olapermissions.common.model.Track;
import com.talbevan.olapermissions.common.model.User;
import com.talbevan.olapermissions.common.storage.DatabaseManager;
import com.talbevan.olapermissions.common.storage.StorageProvider;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class StorageProviderTest {
    @TempDir
    Path folder;

    /**
     * A base-36 suffix from the nanosecond clock keeps names distinct between runs, because these
     * tests never clear the MariaDB database, while the SQLite file sits in a fresh temporary
     * folder.
     */
    private final String id = Long.toString(System.nanoTime(), 36);

    private StorageProvider storage(String type) {
        DatabaseManager database = new DatabaseManager();
        database.initDatabase(type, folder.toFile(), "127.0.0.1", 3306, "olapermissions", "ola", "admin");
        return new StorageProvider(database);
    }

    /**
     * Loads every stored group into a new GroupManager, so the result reflects only what the
     * database holds. A missing name gives null, which the delete check relies on.
     */
    private static Group reload(StorageProvider storage, String name) {
        GroupManager groups = new GroupManager();
        storage.loadAllGroups(groups).join();
        return groups.getGroup(name);
    }

    @ParameterizedTest
    @ValueSource(strings = {"SQLITE", "MARIADB"})
    void groupsAreUpsertedLinkedAndDeletedWithTheirRows(String type) {
        StorageProvider storage = storage(type);
        String child = "c" + id, parent = "p" + id;
        // The group is created in upper case, given a prefix, then created again in lower case
        // with weight 9. The reload expects weight 9 and the prefix kept, so names must match
        // case-insensitively and a repeated create must update the weight without clearing the
        // prefix.
        storage.createGroup(child.toUpperCase(), 5).join();
        storage.setGroupPrefix(child, "[C]").join();
        storage.createGroup(child, 9).join();
        storage.createGroup(parent, 1).join();
        storage.addGroupParent(child, parent).join();
        storage.saveGroupPermission(child, new Node("a.b", true, 0L, "s1", "global")).join();
        // This second save of a.b in the same s1/global context replaces the first, turning it to
        // false with 7L, so only one a.b node is read back.
        storage.saveGroupPermission(child, new Node("a.b", false, 7L, "s1", "global")).join();
        storage.saveGroupPermission(child, Node.of("c.d")).join();
        // Removing by name with global, global must match the node that Node.of made, since the
        // reload finds only a.b.
        storage.removeGroupPermission(child, "c.d", "global", "global").join();

        Group group = reload(storage, child);
        assertEquals(9, group.getWeight());
        assertEquals("[C]", group.getPrefix());
        assertEquals(Set.of(parent), group.getInheritedGroups());
        assertEquals(List.of(new Node("a.b", false, 7L, "s1", "global")), List.copyOf(group.getNodes()));

        // Deleting the parent must also drop the link row, so the child's inherited groups come
        // back empty rather than naming a missing group.
        storage.deleteGroup(parent).join();
        assertNull(reload(storage, parent));
        assertEquals(Set.of(), reload(storage, child).getInheritedGroups());
    }

    @ParameterizedTest
    @ValueSource(strings = {"SQLITE", "MARIADB"})
    void usersAreCreatedOnFirstLoadAndKeepTheirChanges(String type) {
        StorageProvider storage = storage(type);
        UUID uuid = UUID.randomUUID();
        String name = "u" + id;
        // The first load of an unknown UUID creates the user with primary group default and
        // records the name, so the offline lookup below finds it.
        User fresh = storage.loadUser(uuid, name).join();
        assertEquals("default", fresh.getPrimaryGroup());
        assertEquals(uuid, storage.getOfflineUuid(name).join());

        storage.saveUserPermission(uuid, new Node("x.y", true, 0L, "global", "nether")).join();
        // As for groups, a second save of x.y in the same global/nether context replaces the
        // first.
        storage.saveUserPermission(uuid, new Node("x.y", false, 0L, "global", "nether")).join();
        storage.saveUserPermission(uuid, Node.of("z")).join();
        storage.removeUserPermission(uuid, "z", "global", "global").join();
        // The group is set as VIP but read back as vip, so the primary group is stored in lower
        // case while prefix and suffix keep their case.
        storage.setUserPrimaryGroup(uuid, "VIP").join();
        storage.setUserPrefix(uuid, "[P]").join();
        storage.setUserSuffix(uuid, "[S]").join();

        User user = storage.loadUser(uuid, name).join();
        assertEquals(List.of(new Node("x.y", false, 0L, "global", "nether")), List.copyOf(user.getNodes()));
        assertEquals(List.of("vip", "[P]", "[S]"), List.of(user.getPrimaryGroup(), user.getPrefix(), user.getSuffix()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"SQLITE", "MARIADB"})
    void tracksAreReplacedAndDeleted(String type) {
        StorageProvider storage = storage(type);
        String name = "t" + id;
        storage.saveTrack(new Track(name, List.of("a", "b"))).join();
        // Saving under an existing name must replace the whole group list rather than append to
        // it, so the reload gives a, b, c once.
        storage.saveTrack(new Track(name, List.of("a", "b", "c"))).join();
        TrackManager tracks = new TrackManager();
        storage.loadAllTracks(tracks).join();
        assertEquals(List.of("a", "b", "c"), tracks.getTrack(name).getGroups());

        // After deletion, a fresh TrackManager loads nothing for the name.
        storage.deleteTrack(name).join();
        TrackManager after = new TrackManager();
        storage.loadAllTracks(after).join();
        assertNull(after.getTrack(name));
    }
}
