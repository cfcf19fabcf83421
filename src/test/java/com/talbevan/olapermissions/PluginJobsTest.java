/*
 * The jobs of the plugin as a server owner and other plugins run them: console lines, players,
 * placeholders, the OlaVault providers and the API, on SQLite with Redis off.
 */
package com.talbevan.olapermissions;

import com.talbevan.olapermissions.common.api.OlaPermissionsAPI;
import com.talbevan.olapermissions.common.api.events.GroupCreateEvent;
import com.talbevan.olapermissions.common.api.events.NodeAddEvent;
import com.talbevan.olapermissions.common.api.events.WorldContextSwitchEvent;
import com.talbevan.olapermissions.common.model.User;
import com.talbevan.olavault.api.Chat;
import com.talbevan.olavault.api.Permissions;
import com.talbevan.olavault.api.events.GroupMetaChangeEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.talbevan.olapermissions.TestServer.await;
import static com.talbevan.olapermissions.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginJobsTest {
    @TempDir
    static Path folder;
    static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = new TestServer(folder);
    }

    @AfterAll
    static void stop() {
        s.server.stop();
    }

    /** Creates each "name weight" group and waits until the server has loaded it. */
    private static void groups(String... nameWeights) throws Exception {
        // Each entry is "name weight" split on a space. Polling for "- name (" waits for that
        // exact group in the list, not for a longer name.
        for (String nameWeight : nameWeights) {
            String name = nameWeight.split(" ")[0];
            s.run("ola group " + name + " create " + nameWeight.split(" ")[1], "Created group " + name);
            s.poll("ola group list", "- " + name + " (");
        }
    }

    @Test
    void job3_groupsAreCreatedListedShownAndDeleted() throws Exception {
        groups("g3 7");
        s.run("ola group g3 info", "Weight: 7");
        s.run("ola group g3 delete", "Deleted group g3");
        // After deletion the list is expected to lack the name and info to report no group.
        assertFalse(s.run("ola group list", "All Groups").contains("g3"));
        s.run("ola group g3 info", "Group not found.");
    }

    @Test
    void job4_membersGetTheNodesOfTheirGroupsParents() throws Exception {
        groups("p4 1", "c4 2");
        s.run("ola group p4 permission add p4.node", "Added permission p4.node to group p4");
        s.run("ola group c4 parent add p4", "Added parent p4 to group c4");
        s.run("join Dan", "Dan joined");
        s.run("ola user Dan group add c4", "Added group c4 to Dan");
        // poll retries until the answer appears, since the check is expected to turn true only
        // some time after the command answers.
        s.poll("perm Dan p4.node", "Dan p4.node = true");
        s.run("ola group c4 parent remove p4", "Removed parent p4 from group c4");
        // Removing the parent link is expected to remove the inherited node from the member.
        s.poll("perm Dan p4.node", "Dan p4.node = false");
    }

    @Test
    void job5_nodesOfUsersAndGroupsWithContextsAndNegation() throws Exception {
        groups("g5 5");
        s.run("join Eve", "Eve joined");
        s.run("ola user Eve group add g5", "Added group g5 to Eve");
        s.run("ola user Eve permission add b5.*", "Added permission b5.* to Eve");
        // The leading "-" stores b5.x with value false; the answer echoes the name without it.
        s.run("ola user Eve permission add -b5.x", "Added permission b5.x to Eve");
        s.run("ola user Eve permission add c5.node server=elsewhere", "Added permission c5.node");
        s.run("ola user Eve permission add d5.node world=nether5", "Added permission d5.node");
        s.run("ola group g5 permission add f5.node", "Added permission f5.node to group g5");
        s.poll("perm Eve f5.node", "Eve f5.node = true");
        // The exact denial (1000) beats the b5.* grant (5), while b5.y below falls to the
        // wildcard.
        s.poll("perm Eve b5.x", "Eve b5.x = false");
        s.run("perm Eve b5.y", "Eve b5.y = true");
        // Both nodes are scoped to a server and a world the player is not on, so both answer false
        // until the world changes.
        s.run("perm Eve c5.node", "Eve c5.node = false");
        s.run("perm Eve d5.node", "Eve d5.node = false");
        s.run("world Eve nether5", "Eve is now in nether5");
        s.run("perm Eve d5.node", "Eve d5.node = true");
        // Listed nodes show their server context in brackets, and the negated node shows false
        // with "[global]".
        String list = s.run("ola user Eve permission list", "- c5.node = true [elsewhere]");
        assertTrue(list.contains("- b5.x = false [global]"), list);
        s.run("ola group g5 permission list", "- f5.node = true [global]");

        s.run("ola user Eve permission remove b5.*", "Removed permission b5.* from Eve");
        s.run("ola group g5 permission remove f5.node", "Removed permission f5.node from group g5");
        // Removing the wildcard from the user and the node from the group is expected to turn both
        // answers false.
        s.poll("perm Eve b5.y", "Eve b5.y = false");
        s.poll("perm Eve f5.node", "Eve f5.node = false");
    }

    @Test
    void job6_prefixAndSuffixOfUsersAndGroups() throws Exception {
        groups("g6 6", "n6 60");
        s.run("join Fay", "Fay joined");
        s.run("ola user Fay group add g6", "Added group g6 to Fay");
        s.run("ola group g6 prefix set [G6] x", "Updated prefix for group g6");
        s.run("ola group g6 suffix set <s>", "Updated suffix for group g6");
        s.poll("papi parse Fay %ola_prefix%|%ola_suffix%", "[G6] x|<s>");
        // The user's own suffix overrides the group's, and unset brings the group's back.
        s.run("ola user Fay suffix set !me", "Updated suffix for user Fay");
        s.poll("papi parse Fay %ola_prefix%|%ola_suffix%", "[G6] x|!me");
        s.run("ola user Fay suffix unset", "Cleared suffix for user Fay");
        s.poll("papi parse Fay %ola_prefix%|%ola_suffix%", "[G6] x|<s>");
        // A heavier primary group without either keeps the lighter group's.
        s.run("ola user Fay parent set n6", "Set primary group of Fay to n6");
        s.poll("papi parse Fay %ola_primary_group%|%ola_prefix%|%ola_suffix%", "n6|[G6] x|<s>");
    }

    @Test
    void job7_userInfoAndGroupsForATimeAndOnAServer() throws Exception {
        groups("g7 7", "h7 8", "i7 9");
        s.run("join Gus", "Gus joined");
        s.run("ola user Gus group add g7", "Added group g7 to Gus");
        // Third argument: a duration in seconds. Fourth: a server, so i7 applies only on
        // "elsewhere".
        s.run("ola user Gus group add h7 1", "Added group h7 to Gus");
        s.run("ola user Gus group add i7 100 elsewhere", "Added group i7 to Gus");
        s.run("ola user Gus group add g7 soon", "Duration must be a number.");
        // Three membership nodes were stored, because the "soon" attempt was rejected.
        s.run("ola user Gus info", "Personal Nodes: 3");
        s.run("ola user Gus permission list", "- group.i7 = true [elsewhere]");
        // Sleeping 1100 ms passes h7's 1-second expiry, so the group list is expected to lack h7.
        Thread.sleep(1100);
        String list = s.run("ola user Gus group list", "- g7");
        assertFalse(list.contains("- h7"), list);
        s.run("ola user Gus group remove g7", "Removed group g7 from Gus");
        assertFalse(s.run("ola user Gus group list", "Groups for User: Gus").contains("- g7"));
    }

    @Test
    void job8_theParentSetCommandChangesThePrimaryGroup() throws Exception {
        groups("g8 8");
        s.run("join Hal", "Hal joined");
        // parent set changes the primary group. A missing group or an unknown player is refused
        // with its own message.
        s.run("ola user Hal parent set g8", "Set primary group of Hal to g8");
        s.run("ola user Hal info", "Primary Group: g8");
        s.run("ola user Hal parent set nope8", "Group does not exist.");
        s.run("ola user Nobody8 parent set g8", "Player not found.");
    }

    @Test
    void job9_tracksPromoteAndDemoteOneStepAtATime() throws Exception {
        groups("a9 1", "b9 2", "c9 3");
        s.run("ola track t9 create a9 b9 c9", "Created track t9 with path: a9 -> b9 -> c9");
        s.run("ola track list", "- t9: a9 -> b9 -> c9");
        s.run("join Ida", "Ida joined");
        // A player on no group of the track is promoted to its first group, then one step at a
        // time.
        s.run("ola user Ida track promote t9", "Ida was promoted to: a9");
        s.run("ola user Ida track promote t9", "Ida was promoted to: b9");
        s.run("ola user Ida track promote t9", "Ida was promoted to: c9");
        // At the last group, promotion reports the end and the group stays c9.
        s.run("ola user Ida track promote t9", "Ida has reached the end of track 't9'.");
        // Demotion steps back one group and also sets the primary group, as info shows.
        s.run("ola user Ida track demote t9", "Ida was demoted to: b9");
        s.run("ola user Ida info", "Primary Group: b9");
        s.run("ola track t9 delete", "Deleted track t9");
        assertFalse(s.run("ola track list", "All Tracks").contains("t9"));
    }

    @Test
    void job10_anExportFileIsImported() throws Exception {
        // Before the file exists in the plugin's data folder, the import reports it missing.
        s.run("ola import luckperms", "File not found!");
        Path file = s.plugin.getDataFolder().toPath().resolve("luckperms-export.json");
        Files.writeString(file, LuckPermsMigratorTest.EXPORT);
        s.run("ola import luckperms", "Migration complete!");
        s.run("ola user Alice info", "Primary Group: mod");
        // The expiry of temp.x lies in the future, so the node is still listed, with context
        // "[global]".
        s.run("ola user Alice permission list", "- temp.x = true [global]");
        Files.writeString(file, "not json {");
        // Malformed JSON fails the migration's future, and the command reports that.
        s.run("ola import luckperms", "Migration failed.");
    }

    @Test
    void job11_helpNoPermissionAndTabCompletion() throws Exception {
        s.run("ola", "/ola user <name> parent set <group>");
        s.run("join Jo", "Jo joined");
        // sudo runs the command as Jo, who lacks the permission.
        s.run("sudo Jo ola group list", "[Jo] No permission.");
        groups("g11 1");
        String tab = s.run("tab ola group ", "Tab: ");
        // Completion after "group" offers both existing group names and subcommands such as
        // "list".
        assertTrue(tab.contains("g11") && tab.contains("list"), tab);
        s.run("tab ola tr", "Tab: track");
    }

    @Test
    void commandArgumentErrorsAreAnswered() throws Exception {
        // Each line gives a bad argument or a missing player, group or track, and expects the
        // refusal text.
        s.run("ola group bad create abc", "Weight must be a valid number.");
        s.run("ola user X permission addtemp a.b", "You must specify a duration in seconds for addtemp.");
        s.run("ola user X permission addtemp a.b soon", "Duration must be a number.");
        s.run("ola user Nobody permission add a.b", "Player 'Nobody' not found.");
        s.run("ola user Nobody group add nogroup", "Group does not exist.");
        s.run("ola user Nobody track promote notrack", "Track 'notrack' does not exist.");
        s.run("ola track t create nogroup", "Group 'nogroup' does not exist! Track creation aborted.");
        s.run("ola group nogroup parent add other", "One of the groups does not exist.");
    }

    @Test
    void job12_aPlayersChecksFollowNodesContextsWorldAndTheSweep() throws Exception {
        // Holds the last WorldContextSwitchEvent, so the old and new worlds can be checked after
        // the move.
        AtomicReference<WorldContextSwitchEvent> switched = new AtomicReference<>();
        OlaPermissionsAPI.get().getEventBus().subscribe(WorldContextSwitchEvent.class, switched::set);
        s.run("join Kim", "Kim joined");
        // The user is in the manager while online. After quit it is expected gone.
        assertNotNull(s.plugin.getUserManager().getUser(uuid("Kim")));
        s.run("ola user Kim permission add R=k12\\.(a|b)", "Added permission");
        s.run("ola user Kim permission add -k12.b", "Added permission k12.b");
        s.run("ola user Kim permission add k12.*", "Added permission k12.*");
        s.run("ola user Kim permission add -k12.w world=w12", "Added permission k12.w");
        // A temporary node of 2 seconds, expected to stop granting only once the sweep removes it.
        s.run("ola user Kim permission addtemp t12.temp 2", "Added permission t12.temp");
        s.poll("perm Kim t12.temp", "Kim t12.temp = true");
        // Ned gets the group's temporary node while offline, so no refresh clears his memo later.
        groups("g12 12");
        s.run("join Ned", "Ned joined");
        s.run("quit Ned", "Ned left the game");
        // The group's node lasts 5 seconds and is added while Ned is offline. Polling the group's
        // info waits until the node is stored.
        s.run("ola group g12 permission addtemp g12.temp 5", "Added permission g12.temp");
        s.poll("ola group g12 info", "Nodes: 1");
        s.run("ola user Ned group add g12", "Added group g12 to Ned");
        s.run("join Ned", "Ned joined");
        s.poll("perm Ned g12.temp", "Ned g12.temp = true");
        // The exact denial of k12.b (1000) beats the regex's 500.
        s.poll("perm Kim k12.b", "Kim k12.b = false");
        // Upper case still matches the regex. The wildcard grants too, and the regex wins on
        // score.
        s.run("perm Kim K12.A", "Kim K12.A = true");
        // The denial is scoped to world w12. In the player's current world only k12.* applies, so
        // the answer is true.
        s.run("perm Kim k12.w", "Kim k12.w = true");
        s.run("world Kim w12", "Kim is now in w12");
        s.run("perm Kim k12.w", "Kim k12.w = false");
        // "world" is the world the player joined in.
        assertEquals("world", switched.get().getOldWorld());
        assertEquals("w12", switched.get().getNewWorld());
        // The memo keeps the temporary nodes' answers, a user's and a group's, until the minutely
        // sweep drops the nodes.
        s.poll("perm Kim t12.temp", "Kim t12.temp = false", 90);
        s.poll("perm Ned g12.temp", "Ned g12.temp = false", 90);
        s.run("quit Kim", "Kim left the game");
        // Quitting is expected to drop the user from the manager.
        assertNull(s.plugin.getUserManager().getUser(uuid("Kim")));
    }

    @Test
    void job13_placeholdersOfThePlayersGroupAndPrefix() throws Exception {
        groups("g13 13");
        s.run("join Lea", "Lea joined");
        s.run("ola user Lea parent set g13", "Set primary group of Lea to g13");
        s.run("ola user Lea prefix set <L>", "Updated prefix for user Lea");
        // An unknown placeholder is expected to stay as written.
        s.poll("papi parse Lea %ola_primary_group% %ola_prefix% %ola_other%", "g13 <L> %ola_other%");
    }

    @Test
    void job14_olaVaultPermissionsAnswerAndEdit() throws Exception {
        // The OlaVault Permissions provider that the plugin registers. A null world argument is
        // used for a global change.
        Permissions perms = s.server.load(Permissions.class);
        groups("v14 40", "w14 10");
        s.run("ola group w14 permission add w14.node", "Added permission");
        s.run("ola group v14 parent add w14", "Added parent");
        s.run("join Max", "Max joined");
        UUID max = uuid("Max");
        assertTrue(perms.playerAddGroup(max, null, "v14"));
        assertTrue(perms.playerAdd(max, null, "m14.node"));
        // A group that does not exist is refused with false.
        assertFalse(perms.playerAddGroup(max, null, "nope14"));
        // Changes through the provider reach checks after some time, so await retries. w14.node
        // comes to Max through v14's parent w14.
        await(() -> perms.hasPermission(max, "m14.node") && perms.hasPermission(max, "w14.node"), "granted nodes");
        assertEquals("v14", perms.getPrimaryGroup(max));
        // Group membership is matched without case.
        assertTrue(perms.playerInGroup(max, "V14"));
        assertTrue(List.of(perms.getPlayerGroups(max)).contains("v14"));
        assertTrue(perms.groupHas("v14", "w14.node"));
        assertTrue(perms.groupAdd("w14", null, "x14.node"));
        // A node added to w14 is expected to appear on its child v14 and on v14's member.
        await(() -> perms.groupHas("v14", "x14.node") && perms.hasPermission(max, "x14.node"), "group node");
        assertTrue(perms.playerRemove(max, null, "m14.node"));
        assertTrue(perms.playerRemoveGroup(max, null, "v14"));
        await(() -> !perms.hasPermission(max, "m14.node") && !perms.playerInGroup(max, "v14"), "removals");

        // Leaving a group in one world keeps it in another.
        s.run("join Pia", "Pia joined");
        UUID pia = uuid("Pia");
        User before = s.plugin.getUserManager().getUser(pia);
        assertTrue(perms.playerAddGroup(pia, "b14", "w14"));
        // await polls until the manager holds a new User object for Pia, the one loaded after the
        // stored membership.
        await(() -> s.plugin.getUserManager().getUser(pia) != before, "the stored membership");
        assertTrue(perms.playerRemoveGroup(pia, "a14", "w14"));
        // The membership was added for world b14. Removing it for world a14 leaves it, so she is
        // expected to stay in w14.
        assertTrue(perms.playerInGroup(pia, "w14"));
    }

    @Test
    void job15_olaVaultChatReadsAndSetsMeta() throws Exception {
        Chat chat = s.server.load(Chat.class);
        groups("g15 15");
        s.run("join Ned", "Ned joined");
        s.run("ola user Ned group add g15", "Added group g15 to Ned");
        UUID ned = uuid("Ned");
        chat.setGroupPrefix("g15", null, "[15]");
        assertEquals("[15]", chat.getGroupMeta("g15", null, "prefix"));
        // The group's prefix is expected to reach its member only after some time, so await
        // retries.
        await(() -> "[15]".equals(chat.getPlayerPrefix(ned)), "the group's prefix on its member");
        chat.setPlayerSuffix(ned, "~n");
        assertEquals("~n", chat.getPlayerMeta(ned, null, "suffix"));
        // An unknown meta key is expected to give null.
        assertNull(chat.getPlayerMeta(ned, null, "colour"));
        s.poll("papi parse Ned %ola_suffix%", "~n");

        // The listener cancels every GroupMetaChangeEvent, so the next suffix change is expected
        // not to apply.
        s.server.registerEvents(new Listener() {
            @EventHandler
            public void on(GroupMetaChangeEvent event) { event.setCancelled(true); }
        }, s.plugin);
        chat.setGroupSuffix("g15", null, "x");
        // g15 never had a suffix, so the cancelled change leaves it answering "".
        assertEquals("", chat.getGroupSuffix(null, "g15"));
    }

    @Test
    void job16_theStaticApiAnswersAndFiresEvents() throws Exception {
        OlaPermissionsAPI api = OlaPermissionsAPI.get();
        AtomicReference<GroupCreateEvent> created = new AtomicReference<>();
        AtomicReference<NodeAddEvent> added = new AtomicReference<>();
        api.getEventBus().subscribe(GroupCreateEvent.class, created::set);
        api.getEventBus().subscribe(NodeAddEvent.class, added::set);
        groups("g16 16");
        // Creating the group through the command fired GroupCreateEvent with that group.
        assertEquals("g16", created.get().getGroup().getIdentifier());
        // The group name is matched without case.
        assertTrue(api.groupExists("G16"));
        assertEquals(16, api.getGroupWeight("g16"));
        s.run("join Oda", "Oda joined");
        s.run("ola user Oda permission add o16.node", "Added permission o16.node to Oda");
        // Adding a permission through the command fired NodeAddEvent with the node.
        assertEquals("o16.node", added.get().getNode().permission());
        // The API's context check is awaited, because the new node is expected to reach it only
        // after some time.
        await(() -> api.hasPermissionContext(uuid("Oda"), "o16.node", "global"), "the API's check");
        // A user whose primary group was never set has "default".
        assertEquals("default", api.getPlayerPrimaryGroup(uuid("Oda")));
        // Resolving the name gives the same UUID that TestServer.uuid gives for "Oda".
        assertEquals(uuid("Oda"), api.getOfflinePlayerUuid("Oda").join());
    }
}
