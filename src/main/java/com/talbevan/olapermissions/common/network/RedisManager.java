/*
 * Keeps several server instances in step by passing change notices over one Redis
 * publish/subscribe channel. The constructor decides once whether Redis is used at all, from a
 * non-empty host, then builds a connection pool and starts a background subscriber that stays
 * blocked listening on the channel. Local changes go out through the two publish methods as
 * "USER_UPDATE:<uuid>" or "GROUP_UPDATE:<name>" text, sent off the caller's thread. Incoming
 * messages of those forms fire a NetworkSyncEvent and then call the matching callback given to the
 * constructor, and shutdown ends the subscription before closing the pool.
 */
package com.talbevan.olapermissions.common.network;

import com.talbevan.olapermissions.common.api.OlaPermissionsAPI;
import com.talbevan.olapermissions.common.api.events.NetworkSyncEvent;
import com.talbevan.olapermissions.lib.jedis.Jedis;
import com.talbevan.olapermissions.lib.jedis.JedisPool;
import com.talbevan.olapermissions.lib.jedis.JedisPoolConfig;
import com.talbevan.olapermissions.lib.jedis.JedisPubSub;
import com.talbevan.olapermissions.lib.slf4j.Logger;
import com.talbevan.olapermissions.lib.slf4j.LoggerFactory;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class RedisManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedisManager.class);
    /**
     * Publishers and the subscriber share this one channel, so every instance must use the same
     * name to hear the others.
     */
    private static final String CHANNEL = "ola_perms_sync";

    /**
     * Stays null when Redis is disabled or when building the pool threw in connect.
     */
    private JedisPool pool;
    /**
     * Assigned on the background thread inside startSubscriber, so it can still be null for a
     * while after construction; shutdown checks for that.
     */
    private volatile JedisPubSub subscriber;
    private final Consumer<UUID> onUserUpdate;
    private final Consumer<String> onGroupUpdate;
    /**
     * Fixed at construction: with a null or empty host nothing is ever connected, and both publish
     * methods hand the change straight to this server's own callback.
     */
    private final boolean enabled;

    public RedisManager(String host, int port, String password, Consumer<UUID> onUserUpdate, Consumer<String> onGroupUpdate) {
        this.enabled = host != null && !host.isEmpty();
        this.onUserUpdate = onUserUpdate;
        this.onGroupUpdate = onGroupUpdate;

        if (enabled) {
            connect(host, port, password);
        }
    }

    private void connect(String host, int port, String password) {
        try {
            if (password != null && !password.isEmpty()) {
                // With a password the pool uses poolConfig, capped at 8 connections, and a 2000 ms
                // timeout.
                this.pool = new JedisPool(poolConfig(), host, port, 2000, password);
            } else {
                this.pool = new JedisPool(host, port);
            }

            // The subscriber starts only after the pool exists; if building the pool throws, the
            // catch below skips it and logs instead.
            startSubscriber();
        } catch (Exception e) {
            LOGGER.error("Failed to connect to Redis.", e);
        }
    }

    private void startSubscriber() {
        CompletableFuture.runAsync(() -> {
            // This connection stays borrowed for the whole subscription, because subscribe blocks
            // until unsubscribed.
            try (Jedis jedis = pool.getResource()) {
                LOGGER.info("Redis subscriber successfully connected and listening to channel: " + CHANNEL);

                subscriber = new JedisPubSub() {
                    @Override
                    public void onMessage(String channel, String message) {
                        LOGGER.info("Received Redis payload: " + message);
                        try {
                            // The value is the text after the first colon, e.g.
                            // "GROUP_UPDATE:admin" yields "admin". A bad UUID makes
                            // UUID.fromString throw after the event has fired, and the outer catch
                            // logs it.
                            if (message.startsWith("USER_UPDATE:")) {

                                // Déclenche l'événement de synchronisation sur le bus de l'API
                                try {
                                    // true marks a user update and false a group update; any
                                    // failure while firing is swallowed so the callback below
                                    // still runs.
                                    OlaPermissionsAPI.get().getEventBus().fire(new NetworkSyncEvent(true, message.split(":")[1]));
                                } catch (Exception e) {}

                                onUserUpdate.accept(UUID.fromString(message.split(":")[1]));
                            } else if (message.startsWith("GROUP_UPDATE:")) {

                                // Déclenche l'événement de synchronisation sur le bus de l'API
                                try {
                                    OlaPermissionsAPI.get().getEventBus().fire(new NetworkSyncEvent(false, message.split(":")[1]));
                                } catch (Exception e) {}

                                onGroupUpdate.accept(message.split(":")[1]);
                            }
                        } catch (Exception ex) {
                            LOGGER.error("Failed to parse incoming Redis message: " + message, ex);
                        }
                    }
                };

                // Blocks this worker thread until shutdown calls unsubscribe.
                jedis.subscribe(subscriber, CHANNEL);
            } catch (Exception e) {
                LOGGER.error("Redis subscriber connection failed. Is Redis running on the target port?", e);
            }
        });
    }

    public void publishUserUpdate(UUID uuid) {
        if (!enabled) {
            onUserUpdate.accept(uuid);
            return;
        }
        // runAsync uses the common ForkJoinPool, so the caller never waits on the network;
        // failures are only logged.
        CompletableFuture.runAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                String payload = "USER_UPDATE:" + uuid.toString();
                jedis.publish(CHANNEL, payload);
                LOGGER.info("Successfully published to Redis: " + payload);
            } catch (Exception e) {
                LOGGER.error("Failed to publish user update to Redis.", e);
            }
        });
    }

    public void publishGroupUpdate(String groupName) {
        if (!enabled) {
            onGroupUpdate.accept(groupName);
            return;
        }
        CompletableFuture.runAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                // Group names are lower-cased before sending, so receivers always get the
                // lower-case form.
                String payload = "GROUP_UPDATE:" + groupName.toLowerCase();
                jedis.publish(CHANNEL, payload);
                LOGGER.info("Successfully published to Redis: " + payload);
            } catch (Exception e) {
                LOGGER.error("Failed to publish group update to Redis.", e);
            }
        });
    }

    public void shutdown() {
        // Unsubscribing makes the blocked subscribe call return and hand its connection back
        // before the pool is closed.
        if (subscriber != null) subscriber.unsubscribe();
        if (pool != null) pool.close();
    }

    private JedisPoolConfig poolConfig() {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(8);
        return config;
    }
}
