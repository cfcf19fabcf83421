/*
 * UserManager's walks over groups and their parents (nodes, prefix, suffix, weight), which end on a
 * cycle, and TrackManager's steps at both ends of a track.
 */
package com.talbevan.olapermissions;

import com.talbevan.olapermissions.common.manager.GroupManager;
import com.talbevan.olapermissions.common.manager.TrackManager;
import com.talbevan.olapermissions.common.manager.UserManager;
import com.talbevan.olapermissions.common.model.Group;
import com.talbevan.olapermissions.common.model.Node;
import com.talbevan.olapermissions.common.model.Track;
import com.talbevan.olapermissions.common.model.User;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * JUnit builds a new instance for each test, so every test starts with an empty GroupManager, and
 * the UserManager resolves against it.
 */
class ManagersTest {
    private final GroupManager groups = new GroupManager();
    private final UserManager users = new UserManager(groups);

    /**
     * The given text serves as both prefix and suffix. Each group gets one node, "<name>.node",
     * and is loaded into the shared manager.
     */
    private Group group(String name, int weight, String prefix, String... parents) {
        Group group = new Group(name, weight);
        group.setPrefix(prefix);
        group.setSuffix(prefix);
        group.setPermission(Node.of(name + ".node"));
        group.getInheritedGroups().addAll(List.of(parents));
        groups.loadGroup(group);
        return group;
    }

    /**
     * Memberships are plain "group.<g>" nodes, the same form the migrator and the user group
     * command store.
     */
    private User user(String... memberships) {
        User user = new User(UUID.randomUUID(), "u");
        for (String g : memberships) user.setPermission(Node.of("group." + g));
        return user;
    }

    @Test
    void nodesComeFromTheUserThenEachGroupAndItsParentsAndACycleEnds() {
        // The user is not a member of default, yet "default.node" is expected among the nodes.
        group("default", 0, "");
        group("a", 10, "", "b");
        // b points back to a, forming a cycle, and also names a group that does not exist.
        group("b", 5, "", "a", "missing");
        User user = user("a");
        user.setPermission(Node.of("own.node"));
        List<String> nodes = users.getResolvedNodes(user).stream().map(Node::permission).collect(Collectors.toList());
        // The user's own nodes come first in their insertion order, before any group's nodes.
        assertEquals(List.of("own.node", "group.a"), nodes.subList(0, 2));
        assertTrue(nodes.containsAll(List.of("default.node", "a.node", "b.node")));
        // Five nodes: two own and one per group. So the a and b cycle adds each group once, and
        // the missing parent adds nothing.
        assertEquals(5, nodes.size());
    }

    @Test
    void prefixAndSuffixComeFromTheHeaviestGroupWithOneAmongParentsUnlessTheUserHasOwn() {
        group("default", 0, "[D]");
        // vip's own prefix is empty, so the value comes from its heavier parent staff.
        group("vip", 20, "", "staff");
        group("staff", 50, "[S]");
        User user = user("vip");
        assertEquals("[S]", users.getResolvedPrefix(user));
        assertEquals("[S]", users.getResolvedSuffix(user));
        user.setPrefix("[Me]");
        assertEquals("[Me]", users.getResolvedPrefix(user));
        // group.vip is added again with an expiry 1 ms in the past. The suffix is then expected
        // from default, and the user's own prefix did not touch the suffix.
        user.setPermission(new Node("group.vip", true, System.currentTimeMillis() - 1, "global", "global"));
        assertEquals("[D]", users.getResolvedSuffix(user));
    }

    @Test
    void theHighestWeightGroupWinsAndTheFirstOneKeepsATie() {
        group("default", 10, "");
        // Same weight as default, 10. The expected winner is default, so the group met first keeps
        // a tie.
        group("same", 10, "");
        group("top", 30, "");
        assertEquals("default", users.getHighestWeightGroup(user("same")).getIdentifier());
        assertEquals("top", users.getHighestWeightGroup(user("same", "top")).getIdentifier());
    }

    @Test
    void tracksStepFromTheFirstGroupAndStopAtBothEnds() {
        TrackManager tracks = new TrackManager();
        Track track = new Track("staff", List.of("default", "mod", "admin"));
        // A group not on the track steps to the track's first group.
        assertEquals(Optional.of("default"), tracks.getNextGroup(track, "unknown"));
        // The current group matches without case ("MOD"), and the next one is returned.
        assertEquals(Optional.of("admin"), tracks.getNextGroup(track, "MOD"));
        assertEquals(Optional.empty(), tracks.getNextGroup(track, "admin"));
        assertEquals(Optional.of("mod"), tracks.getPreviousGroup(track, "admin"));
        // Demoting from the first group gives an empty result.
        assertFalse(tracks.getPreviousGroup(track, "default").isPresent());
    }
}
