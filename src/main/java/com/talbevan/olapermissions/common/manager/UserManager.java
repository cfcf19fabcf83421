/*
 * Resolves users' groups, inherited permission nodes, prefix, suffix and permission checks on top
 * of GroupManager. Users sit in a bounded, access-expiring cache, and cacheUser and unloadUser
 * fire events on the event bus, swallowing any exception. Group lookups go through GroupManager by
 * name, and groups that are not loaded are skipped. Inheritance walks are depth-first, with a
 * visited set keyed by identifier so that cycles end.
 */
package com.talbevan.olapermissions.common.manager;

import com.talbevan.olapermissions.common.api.OlaPermissionsAPI;
import com.talbevan.olapermissions.common.api.events.PrimaryGroupCalculateEvent;
import com.talbevan.olapermissions.common.api.events.UserUnloadEvent;
import com.talbevan.olapermissions.common.api.events.UserUpdateEvent;
import com.talbevan.olapermissions.common.model.Group;
import com.talbevan.olapermissions.common.model.Node;
import com.talbevan.olapermissions.common.model.User;
import com.talbevan.olapermissions.common.util.PermissionEvaluator;
import com.talbevan.olapermissions.lib.caffeine.cache.Cache;
import com.talbevan.olapermissions.lib.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class UserManager {
    /**
     * Holds at most 5000 users, each dropped 10 minutes after its last read or write, after which
     * getUser returns null.
     */
    private final Cache<UUID, User> activeUsers;
    private final GroupManager groupManager;

    public UserManager(GroupManager groupManager) {
        this.groupManager = groupManager;
        this.activeUsers = Caffeine.newBuilder()
            .maximumSize(5000)
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build();
    }

    public void cacheUser(User user) {
        if (user == null) return;

        try {
            OlaPermissionsAPI.get().getEventBus()
                .fire(new UserUpdateEvent(user));
        } catch (Exception ignored) {}
        
        activeUsers.put(user.getUniqueId(), user);
    }

    public void unloadUser(UUID uuid) {
        try {
            OlaPermissionsAPI.get().getEventBus()
                .fire(new UserUnloadEvent(uuid));
        } catch (Exception ignored) {}
        
        activeUsers.invalidate(uuid);
    }

    public User getUser(UUID uuid) {
        return activeUsers.getIfPresent(uuid);
    }

    /**
     * The primary group comes first, followed by groups from unexpired granting "group.<name>"
     * nodes in node order, with duplicates skipped. Inherited groups are not included here.
     */
    public List<Group> getActiveGroups(User user) {
        List<Group> groups = new ArrayList<>();

        Group primary = groupManager.getGroup(user.getPrimaryGroup());
        if (primary != null) groups.add(primary);

        for (Node node : user.getNodes()) {
            if (node.hasExpired()) continue;
            if (node.permission().startsWith("group.") && node.value()) {
                // Index 6 is the length of "group.", so "group.admin" gives "admin".
                String groupName = node.permission().substring(6);
                Group group = groupManager.getGroup(groupName);
                if (group != null && !groups.contains(group)) {
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    public Group getHighestWeightGroup(User user) {
        List<Group> active = getActiveGroups(user);
        if (active.isEmpty()) return null;

        Group highest = active.get(0);
        // The comparison is strict, so on equal weights the earliest group, usually the primary,
        // wins.
        for (Group g : active) {
            if (g.getWeight() > highest.getWeight()) highest = g;
        }

        var event = new PrimaryGroupCalculateEvent(user, highest.getIdentifier());
        try {
            OlaPermissionsAPI.get().getEventBus().fire(event);
        } catch (Exception ignored) {}

        // A listener may change the primary group name. If that name is not loaded, the
        // weight-based choice is kept.
        Group overridden = groupManager.getGroup(event.getPrimaryGroup());
        return overridden != null ? overridden : highest;
    }

    /**
     * The user's own nodes come first, then each active group's nodes followed by its parents'
     * nodes, with each group expanded once. The order of the list is therefore user, then the
     * groups in active order.
     */
    public List<Node> getResolvedNodes(User user) {
        List<Node> resolved = new ArrayList<>(user.getNodes());
        Set<String> visited = new HashSet<>();
        
        for (Group group : getActiveGroups(user)) {
            collectGroupNodes(group, resolved, visited);
        }
        
        return resolved;
    }

    private void collectGroupNodes(Group group, List<Node> accumulator, Set<String> visited) {
        // Set.add returns false for an identifier already seen, which stops cycles such as A
        // inherits B inherits A, and also stops repeat expansion.
        if (!visited.add(group.getIdentifier())) return;

        accumulator.addAll(group.getNodes());

        for (String parentName : group.getInheritedGroups()) {
            Group parent = groupManager.getGroup(parentName);
            if (parent != null) {
                collectGroupNodes(parent, accumulator, visited);
            }
        }
    }

    /**
     * A non-empty prefix on the user wins outright. Otherwise the prefixed group with the greatest
     * weight across the active groups and their ancestors is chosen, and none gives "".
     */
    public String getResolvedPrefix(User user) {
        if (user.getPrefix() != null && !user.getPrefix().isEmpty()) {
            return user.getPrefix();
        }

        List<Group> active = getActiveGroups(user);
        if (active.isEmpty()) return "";

        Group highest = null;
        Set<String> visited = new HashSet<>();

        for (Group g : active) {
            highest = getHighestWeightPrefix(g, visited, highest);
        }
        
        return highest == null ? "" : highest.getPrefix();
    }

    /**
     * The visited set is shared across all active groups, so a parent common to two groups is
     * weighed only once. A group without a prefix is never picked, and the first prefixed group
     * replaces a null pick.
     */
    private Group getHighestWeightPrefix(Group group, Set<String> visited, Group currentHighest) {
        if (!visited.add(group.getIdentifier())) return currentHighest;

        if (group.getPrefix() != null && !group.getPrefix().isEmpty()) {
            if (currentHighest == null || group.getWeight() > currentHighest.getWeight()) {
                currentHighest = group;
            }
        }

        for (String parentName : group.getInheritedGroups()) {
            Group parent = groupManager.getGroup(parentName);
            if (parent != null) {
                currentHighest = getHighestWeightPrefix(parent, visited, currentHighest);
            }
        }
        return currentHighest;
    }

    /**
     * Works like getResolvedPrefix, but uses suffixes.
     */
    public String getResolvedSuffix(User user) {
        if (user.getSuffix() != null && !user.getSuffix().isEmpty()) {
            return user.getSuffix();
        }

        List<Group> active = getActiveGroups(user);
        if (active.isEmpty()) return "";

        Group highest = null;
        Set<String> visited = new HashSet<>();

        for (Group g : active) {
            highest = getHighestWeightSuffix(g, visited, highest);
        }
        
        return highest == null ? "" : highest.getSuffix();
    }

    private Group getHighestWeightSuffix(Group group, Set<String> visited, Group currentHighest) {
        if (!visited.add(group.getIdentifier())) return currentHighest;

        if (group.getSuffix() != null && !group.getSuffix().isEmpty()) {
            if (currentHighest == null || group.getWeight() > currentHighest.getWeight()) {
                currentHighest = group;
            }
        }

        for (String parentName : group.getInheritedGroups()) {
            Group parent = groupManager.getGroup(parentName);
            if (parent != null) {
                currentHighest = getHighestWeightSuffix(parent, visited, currentHighest);
            }
        }
        return currentHighest;
    }

    /**
     * Only users in the cache are checked, and an uncached user yields false. Results are memoized
     * on the user by permission and server.
     */
    public boolean checkPermission(UUID uuid, String permission, String serverContext) {
        User user = getUser(uuid);
        if (user == null) return false;

        // For example, "Build.Place" on server "survival" gives the key
        // "build.place|survival|global". The trailing "global" matches the world filter below.
        String cacheKey = permission.toLowerCase() + "|" + serverContext + "|global";
        Boolean cached = user.getCachedPermission(cacheKey);
        if (cached != null) return cached;

        // A node applies if its server is global or the current one. Only nodes in the global
        // world count.
        List<Node> activeNodes = getResolvedNodes(user).stream()
            .filter(n -> n.serverContext().equalsIgnoreCase("global") || n.serverContext().equalsIgnoreCase(serverContext))
            .filter(n -> n.worldContext().equalsIgnoreCase("global"))
            .collect(Collectors.toList());

        Boolean result = PermissionEvaluator.evaluate(permission, activeNodes);

        // An undecided (null) result is not cached and reads as false, so it is evaluated again on
        // the next call.
        if (result != null) {
            user.cachePermission(cacheKey, result);
            return result;
        }

        return false;
    }

    /**
     * Picks the most specific applicable node for the target and returns its value, or empty when
     * none match. Expired nodes and nodes for other servers are skipped. An exact match or "*"
     * scores 1000, and a regex node ("R=" prefix) scores 500 when the whole target matches. A
     * wildcard "x.*" scores its own length, so for target "a.b.c" the node "a.b.*" (5) beats "a.*"
     * (3).
     */
    public Optional<Boolean> evaluateNodes(Collection<Node> nodes, String target, String currentServer) {
        List<NodeMatch> matches = new ArrayList<>();

        for (Node node : nodes) {
            if (node.hasExpired()) continue;

            if (!node.serverContext().equalsIgnoreCase("global") &&
                !node.serverContext().equalsIgnoreCase(currentServer)) {
                continue;
            }

            String perm = node.permission();
            int score;

            if (perm.equals("*") || perm.equals(target)) {
                score = 1000; 
            } else if (perm.startsWith("R=")) {
                try {
                    Pattern p = Pattern.compile(perm.substring(2));
                    if (p.matcher(target).matches()) {
                        score = 500;
                    } else {
                        continue;
                    }
                } catch (Exception e) { continue; }
            } else if (perm.endsWith(".*")) {
                String base = perm.substring(0, perm.length() - 2) + ".";
                if (target.startsWith(base)) {
                    score = perm.length();
                } else {
                    continue;
                }
            } else {
                continue;
            }

            matches.add(new NodeMatch(node, score));
        }

        if (matches.isEmpty()) return Optional.empty();

        // Highest score first; on equal scores a denying node comes before a granting one
        matches.sort((a, b) -> {
            if (a.score != b.score) return Integer.compare(b.score, a.score);
            // On a tie, false sorts first, so a denying node at the same score outranks a granting
            // one.
            if (a.node.value() != b.node.value()) return a.node.value() ? 1 : -1;
            return 0;
        });

        return Optional.of(matches.get(0).node.value());
    }

    private static class NodeMatch {
        final Node node;
        final int score;
        NodeMatch(Node node, int score) {
            this.node = node;
            this.score = score;
        }
    }
}
