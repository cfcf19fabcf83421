/*
 * The plugin on MariaDB with Redis on, as .ci/run starts them, and a second server on the same
 * database and Redis whose changes reach this one's players and groups. Stop closes Redis.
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

class MariaDbRedisTest {
    @TempDir
    Path folder;

    @Test
    void job2_job17_mariaDbStorageAndSyncBetweenServers() throws Exception {
        TestServer s = new TestServer(folder, "type: SQLITE", "type: MARIADB", "enabled: false", "enabled: true", "server-name: global", "server-name: s1");
        String id = Long.toString(System.nanoTime(), 36);
        String player = "P" + id;
        UUID uuid = uuid(player);
        s.run("ola group m" + id + " create 4", "Created group m" + id);
        s.poll("ola group list", "- m" + id + " (Weight: 4)");
        s.run("join " + player, player + " joined");
        s.run("ola user " + player + " permission add m2.node server=s1", "Added permission m2.node");
        s.poll("perm " + player + " m2.node", player + " m2.node = true");

        DatabaseManager database = new DatabaseManager();
        database.initDatabase("MARIADB", folder.toFile(), "127.0.0.1", 3306, "olapermissions", "ola", "admin");
        StorageProvider other = new StorageProvider(database);
        RedisManager otherRedis = new RedisManager("127.0.0.1", 6379, "", changed -> {}, changed -> {});
        other.saveUserPermission(uuid, Node.of("r17.node")).join();
        otherRedis.publishUserUpdate(uuid);
        s.poll("perm " + player + " r17.node", player + " r17.node = true");
        other.createGroup("o" + id, 8).join();
        otherRedis.publishGroupUpdate("o" + id);
        s.poll("ola group list", "- o" + id + " (Weight: 8)");

        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            long subscribers = jedis.pubsubNumSub("ola_perms_sync").get("ola_perms_sync");
            s.server.stop();
            await(() -> jedis.pubsubNumSub("ola_perms_sync").get("ola_perms_sync") == subscribers - 1, "the plugin's subscriber to leave");
        }
        otherRedis.shutdown();
        database.close();
    }
}
