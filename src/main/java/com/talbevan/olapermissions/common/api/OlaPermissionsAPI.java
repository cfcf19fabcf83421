/*
 * Static entry point for other code to query permission data: it holds the user manager, group
 * manager and storage provider passed to register, plus an EventBus of its own. register must run
 * before get, which otherwise throws. Each query looks up a user or group through the managers and
 * falls back to a fixed default when none is found. Permission checks filter the user's resolved
 * nodes by server context and hand them to PermissionEvaluator.
 */
package com.talbevan.olapermissions.common.api;

import com.talbevan.olapermissions.common.api.events.EventBus;
import com.talbevan.olapermissions.common.manager.GroupManager;
import com.talbevan.olapermissions.common.manager.UserManager;
import com.talbevan.olapermissions.common.model.Group;
import com.talbevan.olapermissions.common.model.PermissionHolder;
import com.talbevan.olapermissions.common.model.User;
import com.talbevan.olapermissions.common.storage.StorageProvider;
import com.talbevan.olapermissions.common.util.PermissionEvaluator;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class OlaPermissionsAPI {

    /**
     * Set once by register and never cleared; every caller of get shares it.
     */
    private static OlaPermissionsAPI instance;

    private final UserManager userManager;
    private final GroupManager groupManager;
    private final StorageProvider storageProvider;
    /**
     * Created together with the instance, so listeners subscribe through get().getEventBus() and
     * stay attached to this single instance.
     */
    private final EventBus eventBus = new EventBus();

    private OlaPermissionsAPI(UserManager userManager, GroupManager groupManager, StorageProvider storageProvider) {
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.storageProvider = storageProvider;
    }

    /**
     * Only the first call builds the instance; later calls are ignored even when they pass
     * different managers, so the backing managers cannot be swapped afterwards.
     */
    public static void register(UserManager userManager, GroupManager groupManager, StorageProvider storageProvider) {
        if (instance == null) {
            instance = new OlaPermissionsAPI(userManager, groupManager, storageProvider);
        }
    }

    /**
     * Throws IllegalStateException when called before register.
     */
    public static OlaPermissionsAPI get() {
        if (instance == null) {
            throw new IllegalStateException("OlaPermissions API is not initialized yet!");
        }
        return instance;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    // --- CORE USER ---

    public String getPlayerPrefix(UUID uuid) {
        User user = userManager.getUser(uuid);
        // A UUID with no user in the manager gives an empty string rather than null; the suffix
        // lookup below behaves the same way.
        return user != null ? userManager.getResolvedPrefix(user) : "";
    }

    public String getPlayerSuffix(UUID uuid) {
        User user = userManager.getUser(uuid);
        return user != null ? userManager.getResolvedSuffix(user) : "";
    }

    public String getPlayerPrimaryGroup(UUID uuid) {
        User user = userManager.getUser(uuid);
        // Unknown users report the literal group name default, without checking that a group of
        // that name exists.
        return user != null ? user.getPrimaryGroup() : "default";
    }

    // UUID asynchrone d'un joueur hors ligne
    public CompletableFuture<UUID> getOfflinePlayerUuid(String username) {
        // Goes straight to storage instead of the user manager, so the lookup does not depend on
        // the player being loaded.
        return storageProvider.getOfflineUuid(username);
    }

    public boolean hasPermissionContext(UUID uuid, String permission, String serverContext) {
        User user = userManager.getUser(uuid);
        if (user == null) return false;

        // Only resolved nodes whose server context is global or equals serverContext, both
        // compared ignoring case, reach the evaluator; for example a node with context Lobby
        // counts when serverContext is lobby, while one with context survival is dropped. A null
        // serverContext matches only global nodes, since equalsIgnoreCase(null) is false.
        Boolean result = PermissionEvaluator.evaluate(permission,
                userManager.getResolvedNodes(user).stream()
                        .filter(n -> n.serverContext().equalsIgnoreCase("global") || n.serverContext().equalsIgnoreCase(serverContext))
                        .collect(Collectors.toList())
        );

        // A null result from the evaluator is treated the same as false.
        return result != null && result;
    }

    // --- GROUP QUERY METHODS ---

    public boolean groupExists(String groupName) {
        return groupManager.getGroup(groupName) != null;
    }

    public int getGroupWeight(String groupName) {
        Group group = groupManager.getGroup(groupName);
        // An unknown group gives weight 0, which cannot be told apart from a group whose weight is
        // really 0; call groupExists first when that matters.
        return group != null ? group.getWeight() : 0;
    }

    public String getGroupPrefix(String groupName) {
        Group group = groupManager.getGroup(groupName);
        return group != null ? group.getPrefix() : "";
    }

    public String getGroupSuffix(String groupName) {
        Group group = groupManager.getGroup(groupName);
        return group != null ? group.getSuffix() : "";
    }

    public Set<String> getGroupInheritance(String groupName) {
        Group group = groupManager.getGroup(groupName);
        // Unknown groups give Collections.emptySet(), which rejects modification.
        return group != null ? group.getInheritedGroups() : Collections.emptySet();
    }

    /**
     * Builds a new list of identifiers on each call, in the order the group manager's collection
     * yields them.
     */
    public List<String> getAllGroups() {
        return groupManager.getGroups().stream()
                .map(PermissionHolder::getIdentifier)
                .collect(Collectors.toList());
    }
}
