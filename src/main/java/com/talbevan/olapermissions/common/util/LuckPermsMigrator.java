/*
 * Imports a LuckPerms export file (luckperms-export.json) into storage: groups with their weight,
 * prefix, suffix, parents and nodes, then tracks, then users with their primary group, prefix,
 * suffix, group memberships and nodes. It only writes through StorageProvider and waits for each
 * write, so the returned future completes once everything is stored, or exceptionally when the
 * file is not such an export. MigrationStartEvent fires first and MigrationCompleteEvent last.
 */
package com.talbevan.olapermissions.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talbevan.olapermissions.common.api.OlaPermissionsAPI;
import com.talbevan.olapermissions.common.api.events.MigrationCompleteEvent;
import com.talbevan.olapermissions.common.api.events.MigrationStartEvent;
import com.talbevan.olapermissions.common.model.Node;
import com.talbevan.olapermissions.common.model.Track;
import com.talbevan.olapermissions.common.storage.StorageProvider;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Every member is static. The three sections are read in a fixed order (groups, then tracks, then
 * users), and a section that is missing from the root counts as empty.
 */
public final class LuckPermsMigrator {

    private LuckPermsMigrator() {}

    /**
     * runAsync without an executor runs on the common ForkJoinPool, and each join inside blocks
     * that thread. Anything thrown in the task completes the future exceptionally, so a caller's
     * join throws CompletionException. That includes the read failure, a Gson parse or cast error,
     * a bad UUID or number, or a failed storage write. Writes already made before the failure stay
     * stored.
     */
    public static CompletableFuture<Void> runMigration(File file, StorageProvider storage) {
        return CompletableFuture.runAsync(() -> {
            JsonObject root;
            // The reader decodes UTF-8, and try-with-resources closes it before any storage write
            // starts.
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                // Malformed JSON makes the parser throw. A top-level value that is not an object
                // makes getAsJsonObject throw. Either way the migration stops before any event or
                // write.
                root = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                // IOException is checked and cannot leave the Runnable, so it is wrapped in an
                // unchecked exception that fails the returned future.
                throw new IllegalStateException("Cannot read " + file, e);
            }

            // Every exception from reaching the API or firing the event is swallowed, so the
            // import never depends on an event bus or its listeners.
            try { OlaPermissionsAPI.get().getEventBus().fire(new MigrationStartEvent("LuckPerms")); } catch (Exception ignored) {}

            // Counts only groups whose migrateGroup returned. The count goes into
            // MigrationCompleteEvent, and tracks are not counted.
            int groups = 0;
            // Each value must be a JSON object. A "groups" entry that is not an object, such as an
            // array, makes section throw and fails the migration.
            for (Map.Entry<String, JsonElement> entry : section(root, "groups")) {
                migrateGroup(storage, entry.getKey(), nodes(entry.getValue().getAsJsonObject()));
                groups++;
            }

            // A track needs a "groups" array. Its names are copied as strings in export order,
            // which becomes the promotion order.
            for (Map.Entry<String, JsonElement> entry : section(root, "tracks")) {
                List<String> trackGroups = new ArrayList<>();
                entry.getValue().getAsJsonObject().getAsJsonArray("groups").forEach(g -> trackGroups.add(g.getAsString()));
                storage.saveTrack(new Track(entry.getKey(), trackGroups)).join();
            }

            int users = 0;
            for (Map.Entry<String, JsonElement> entry : section(root, "users")) {
                JsonObject user = entry.getValue().getAsJsonObject();
                // The key must parse as a UUID and "username" must be present, or the migration
                // fails here. A user without "primaryGroup" gets "default".
                migrateUser(storage, UUID.fromString(entry.getKey()), user.get("username").getAsString(),
                        user.has("primaryGroup") ? user.get("primaryGroup").getAsString() : "default", nodes(user));
                users++;
            }

            // Reached only when every write succeeded, since any earlier throw ends the task. It
            // reports users and groups with users first.
            try { OlaPermissionsAPI.get().getEventBus().fire(new MigrationCompleteEvent("LuckPerms", users, groups)); } catch (Exception ignored) {}
        });
    }

    /**
     * Writes each group in a set order. The group is created with its weight and joined first,
     * then the prefix and suffix, then the parents and permission nodes. Each write is joined
     * before the next.
     */
    private static void migrateGroup(StorageProvider storage, String name, List<Node> nodes) {
        int weight = 0;
        for (Node node : nodes) {
            // The last "weight." node wins, and a non-numeric value throws NumberFormatException.
            // Example: "weight.50" gives substring(7) = "50", so the weight is 50. Without such a
            // node the weight stays 0.
            if (node.permission().startsWith("weight.")) weight = Integer.parseInt(node.permission().substring(7));
        }
        storage.createGroup(name, weight).join();

        // Example: "prefix.5.[m]" and "prefix.20.[Mod]" give "[Mod]", because priority 20 is above
        // 5.
        String prefix = highestMeta(nodes, "prefix.");
        String suffix = highestMeta(nodes, "suffix.");
        // Null means the export had no such node, so no prefix or suffix write is made.
        if (prefix != null) storage.setGroupPrefix(name, prefix).join();
        if (suffix != null) storage.setGroupSuffix(name, suffix).join();

        for (Node node : nodes) {
            // Meta nodes were already turned into weight, prefix and suffix, so they are not
            // stored as nodes as well.
            if (isMeta(node)) continue;
            if (node.permission().startsWith("group.")) {
                // Both names are lower-cased for the parent link only. Example: "group.Default" on
                // "Mod" links parent "default" to "mod".
                storage.addGroupParent(name.toLowerCase(), node.permission().substring(6).toLowerCase()).join();
            } else {
                // The node keeps its value, its expiry in milliseconds and its server and world,
                // as read by nodes.
                storage.saveGroupPermission(name, node).join();
            }
        }
    }

    private static void migrateUser(StorageProvider storage, UUID uuid, String username, String primaryGroup, List<Node> nodes) {
        // The user is loaded and joined before any write that targets its uuid.
        storage.loadUser(uuid, username).join();
        storage.setUserPrimaryGroup(uuid, primaryGroup).join();

        String prefix = highestMeta(nodes, "prefix.");
        String suffix = highestMeta(nodes, "suffix.");
        if (prefix != null) storage.setUserPrefix(uuid, prefix).join();
        if (suffix != null) storage.setUserSuffix(uuid, suffix).join();

        // Memberships ("group.<g>") are stored as nodes, as `/ola user <n> group add` stores them.
        for (Node node : nodes) {
            // "group.<g>" memberships pass this filter and are saved. Weight, prefix and suffix
            // nodes do not. Example: "suffix.3.*" only sets the suffix "*".
            if (!isMeta(node)) storage.saveUserPermission(uuid, node).join();
        }
    }

    /**
     * True for the three kinds whose text is turned into holder fields instead of being saved as
     * permission nodes.
     */
    private static boolean isMeta(Node node) {
        String key = node.permission();
        return key.startsWith("weight.") || key.startsWith("prefix.") || key.startsWith("suffix.");
    }

    /**
     * The text of the "<type><priority>.<text>" node with the highest priority, or null without one.
     */
    private static String highestMeta(List<Node> nodes, String type) {
        String best = null;
        int bestPriority = Integer.MIN_VALUE;
        for (Node node : nodes) {
            // The type string includes its trailing dot, so "prefixes.1.x" does not match
            // "prefix.".
            if (!node.permission().startsWith(type)) continue;
            String rest = node.permission().substring(type.length());
            int dot = rest.indexOf('.');
            // The priority ends at the first dot after the type. A missing dot makes substring(0,
            // -1) throw, and a non-numeric priority throws NumberFormatException. Either one fails
            // the migration.
            int priority = Integer.parseInt(rest.substring(0, dot));
            // Strictly greater, so among equal priorities the first node keeps its text.
            if (priority > bestPriority) {
                bestPriority = priority;
                // Everything after the priority's dot is the text, dots included. Example:
                // "20.[M.od]" gives dot = 2 and text "[M.od]".
                best = rest.substring(dot + 1);
            }
        }
        return best;
    }

    private static Iterable<Map.Entry<String, JsonElement>> section(JsonObject root, String name) {
        // A present section that is not an object makes getAsJsonObject throw, which fails the
        // migration.
        return root.has(name) ? root.getAsJsonObject(name).entrySet() : List.of();
    }

    /**
     * Reads the "nodes" array: value true and expiry 0 when absent, expiry seconds as
     * milliseconds, and "global" for a missing server or world (a list counts by its first value).
     */
    private static List<Node> nodes(JsonObject holder) {
        List<Node> nodes = new ArrayList<>();
        // A holder without "nodes" yields an empty, modifiable list, so it gets only its weight,
        // parents or primary group from elsewhere.
        if (!holder.has("nodes")) return nodes;
        for (JsonElement element : holder.getAsJsonArray("nodes")) {
            JsonObject node = element.getAsJsonObject();
            // Without "context" an empty object is used, so both server and world fall back to
            // "global".
            JsonObject context = node.has("context") ? node.getAsJsonObject("context") : new JsonObject();
            // "key" is required. Other fields such as "type" are ignored. Example: expiry
            // 4102444800 seconds becomes 4102444800000 ms, and 0 means no expiry.
            nodes.add(new Node(
                    node.get("key").getAsString(),
                    !node.has("value") || node.get("value").getAsBoolean(),
                    node.has("expiry") ? node.get("expiry").getAsLong() * 1000L : 0L,
                    contextValue(context, "server"),
                    contextValue(context, "world")));
        }
        return nodes;
    }

    /**
     * Examples: "nether" gives "nether", ["s1", "s2"] gives "s1", and [] or no entry gives
     * "global".
     */
    private static String contextValue(JsonObject context, String key) {
        JsonElement value = context.get(key);
        if (value == null) return "global";
        if (value.isJsonArray()) {
            JsonArray values = value.getAsJsonArray();
            return values.isEmpty() ? "global" : values.get(0).getAsString();
        }
        return value.getAsString();
    }
}
