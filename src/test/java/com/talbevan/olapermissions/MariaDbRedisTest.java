/*
 * The plugin on MariaDB with Redis on, as .ci/run starts them, and a second server on the same
 * database and Redis whose changes, a group's deletion too, reach this one's players and groups.
 * Stop closes Redis.
 */
package com.talbevan.olapermissions;

import com.talbevan.olapermissions.common.model.Node;
import com.talbevan.olapermissions.common.network.RedisManager;
import com.talbevan.olapermissions.common.storage.DatabaseManager;
import com.talbevan.olapermissions.common.storage.StorageProvider;
import com.talbevan.olapermissions.lib.jedis.Jedis;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.talbevan.olapermissions.TestServer.await;
import static com.talbevan.olapermissions.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MariaDbRedisTest {
    @TempDir
    Path folder;

    @Test
    void job2_job17_mariaDbStorageAndSyncBetweenServers() throws Exception {
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        // The count before start lets the test detect the plugin's own subscription as an
        // increase, whatever other clients are subscribed.
        long before = subscribers(jedis);
        TestServer s = new TestServer(folder, "type: SQLITE", "type: MARIADB", "enabled: false", "enabled: true", "server-name: global", "server-name: s1");
        await(() -> subscribers(jedis) > before, "the plugin's subscriber on ola_perms_sync");
        // A base-36 nanoTime suffix keeps group and player names apart from rows left in the
        // shared database by earlier runs.
        String id = Long.toString(System.nanoTime(), 36);
        String player = "P" + id;
        UUID uuid = uuid(player);
        s.run("ola group m" + id + " create 4", "Created group m" + id);
        s.poll("ola group list", "- m" + id + " (Weight: 4)");
        s.run("join " + player, player + " joined");
        // Scoped to server s1, which is expected to apply on this server.
        s.run("ola user " + player + " permission add m2.node server=s1", "Added permission m2.node");
        s.poll("perm " + player + " m2.node", player + " m2.node = true");

        // A second server made of its own StorageProvider and RedisManager on the same MariaDB and
        // Redis. Its callbacks do nothing, so it only publishes.
        DatabaseManager database = new DatabaseManager();
        database.initDatabase("MARIADB", folder.toFile(), "127.0.0.1", 3306, "olapermissions", "ola", "admin");
        StorageProvider other = new StorageProvider(database);
        RedisManager otherRedis = new RedisManager("127.0.0.1", 6379, "", changed -> {}, changed -> {});
        // The write is joined before the publish, so the row exists when this server reacts to the
        // message.
        other.saveUserPermission(uuid, Node.of("r17.node")).join();
        otherRedis.publishUserUpdate(uuid);
        s.poll("perm " + player + " r17.node", player + " r17.node = true");
        other.createGroup("o" + id, 8).join();
        otherRedis.publishGroupUpdate("o" + id);
        s.poll("ola group list", "- o" + id + " (Weight: 8)");
        // A group node that only applies on server s1. Both publishes below are needed: the
        // group's for its node and the user's for the new membership.
        other.saveGroupPermission("o" + id, new Node("o17.node", true, 0L, "s1", "global")).join();
        other.saveUserPermission(uuid, Node.of("group.o" + id)).join();
        otherRedis.publishGroupUpdate("o" + id);
        otherRedis.publishUserUpdate(uuid);
        s.poll("perm " + player + " o17.node", player + " o17.node = true");

        // A group deleted on the other server leaves this one's groups and players.
        other.deleteGroup("o" + id).join();
        // After the deletion and its publish, the player is expected to lose the node and the
        // group list to drop o<id>.
        otherRedis.publishGroupUpdate("o" + id);
        s.poll("perm " + player + " o17.node", player + " o17.node = false");
        // The trailing space matches the exact name before " (Weight", not a longer name that
        // starts with it.
        assertFalse(s.run("ola group list", "- m" + id).contains("- o" + id + " "));

        long subscribers = subscribers(jedis);
        s.server.stop();
        // Stopping the server is expected to remove exactly one subscriber, the plugin's.
        await(() -> subscribers(jedis) == subscribers - 1, "the plugin's subscriber to leave");
        jedis.close();
        otherRedis.shutdown();
        database.close();
    }

    /**
     * pubsubNumSub maps each channel asked for to its subscriber count.
     */
    private static long subscribers(Jedis jedis) {
        return jedis.pubsubNumSub("ola_perms_sync").get("ola_perms_sync");
    }
}
