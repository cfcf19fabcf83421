/*
 * Implements the `/ola` admin command and its tab completion for a Paper server, on top of the
 * plugin's group, track and user managers, storage provider and Redis publisher. `onCommand` first
 * fires a cancellable pre-execute event and then checks the admin permission. It then matches the
 * arguments against a fixed sequence of patterns, and the first match wins; anything unmatched
 * falls through to the help text. Read-only branches mostly print from the in-memory managers,
 * except user lookups, which go through storage. Mutating branches chain asynchronous storage
 * futures, publish a Redis update for the changed user or group, and only then confirm to the
 * sender. `onTabComplete` mirrors the same argument positions to suggest keywords, group names and
 * track names.
 */
package com.talbevan.olapermissions.paper.command;

import com.talbevan.olapermissions.common.api.OlaPermissionsAPI;
import com.talbevan.olapermissions.common.api.events.OlaCommandPreExecuteEvent;
import com.talbevan.olapermissions.common.api.events.UserDemoteEvent;
import com.talbevan.olapermissions.common.api.events.UserPromoteEvent;
import com.talbevan.olapermissions.common.model.Group;
import com.talbevan.olapermissions.common.model.Node;
import com.talbevan.olapermissions.common.model.Track;
import com.talbevan.olapermissions.common.util.LuckPermsMigrator;
import com.talbevan.olapermissions.paper.OlaPaperPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as both executor and tab completer. The argument layout is always `<type> <name>
 * <action> ...`, with `args[0]` as the type, `args[1]` as the target and `args[2]` as the action.
 */
public class OlaCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to every manager and the storage provider used by both command handling and
     * completion.
     */
    private final OlaPaperPlugin plugin;
    public OlaCommand(OlaPaperPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The console has no player UUID, so a deterministic name-based UUID is built from a fixed
        // string. The same value is produced on every call.
        UUID senderUuid = sender instanceof Player ? ((Player) sender).getUniqueId() : UUID.nameUUIDFromBytes("console".getBytes());
        // The text is rebuilt with the fixed word "ola" whatever alias was typed, so listeners
        // always see one canonical form.
        String fullCmd = "ola " + String.join(" ", args);
        
        OlaCommandPreExecuteEvent preEvent = new OlaCommandPreExecuteEvent(senderUuid, fullCmd);
        // Any exception from the event bus is swallowed, so a failing listener cannot stop the
        // command. The event is fired before the permission check, so listeners see, and may
        // cancel, attempts by non-admin senders too.
        try { OlaPermissionsAPI.get().getEventBus().fire(preEvent); } catch (Exception ignored) {}
        if (preEvent.isCancelled()) return true;

        if (!sender.hasPermission("olapermissions.admin")) {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return true;
        }

        // Every pattern needs at least three arguments, except `import <source>` and `<type> list`,
        // which are let through with two. For example, `/ola group test` has length 2, so it
        // prints help.
        if (args.length < 3 && !(args.length == 2 && (args[0].equalsIgnoreCase("import") || args[1].equalsIgnoreCase("list")))) {
            sendHelp(sender);
            return true;
        }

        String type = args[0].toLowerCase();
        
        if (type.equals("group") && args.length == 2 && args[1].equalsIgnoreCase("list")) {
            sender.sendMessage(Component.text("--- All Groups ---", NamedTextColor.GOLD));
            for (Group g : plugin.getGroupManager().getGroups()) {
                sender.sendMessage(Component.text("- " + g.getIdentifier() + " (Weight: " + g.getWeight() + ")", NamedTextColor.GREEN));
            }
            return true;
        }
        if (type.equals("track") && args.length == 2 && args[1].equalsIgnoreCase("list")) {
            sender.sendMessage(Component.text("--- All Tracks ---", NamedTextColor.GOLD));
            for (Track t : plugin.getTrackManager().getTracks().values()) {
                sender.sendMessage(Component.text("- " + t.getName() + ": " + String.join(" -> ", t.getGroups()), NamedTextColor.GREEN));
            }
            return true;
        }

        // `args[1]` is always the target name. The action defaults to an empty string when only
        // two arguments are given, which only the import path reaches, so the later `equals`
        // checks stay null-free.
        String targetName = args[1]; 
        String actionType = args.length >= 3 ? args[2].toLowerCase() : "";

        // --- IMPORT ---
        if (type.equals("import") && targetName.equalsIgnoreCase("luckperms")) {
            // The export is read only from this fixed filename in the plugin's data folder.
            File file = new File(plugin.getDataFolder(), "luckperms-export.json");
            if (!file.exists()) {
                sender.sendMessage(Component.text("File not found! Please place 'luckperms-export.json' in the OlaPermissions plugin folder.", NamedTextColor.RED));
                return true;
            }
            sender.sendMessage(Component.text("Starting LuckPerms migration... this may take several minutes depending on database size.", NamedTextColor.YELLOW));
            
            // The migration runs asynchronously and this method returns at once. `exceptionally`
            // catches a failure from either the migration or the success message, logs the stack
            // trace, and returns null to complete the chain.
            LuckPermsMigrator.runMigration(file, plugin.getStorageProvider())
                .thenRun(() -> sender.sendMessage(Component.text("Migration complete! All tracks, groups, users, and nodes have been imported.", NamedTextColor.GREEN)))
                .exceptionally(ex -> {
                    sender.sendMessage(Component.text("Migration failed. Check console for details.", NamedTextColor.RED));
                    ex.printStackTrace();
                    return null;
                });
            return true;
        }

        // --- INFO ---
        if (type.equals("user") && actionType.equals("info") && args.length == 3) {
            // The name is first resolved to a UUID through storage, not the online player list, so
            // offline players work. A null UUID means the name is unknown.
            plugin.getStorageProvider().getOfflineUuid(targetName).thenAccept(uuid -> {
                if (uuid == null) { sender.sendMessage(Component.text("Player not found.", NamedTextColor.RED)); return; }
                plugin.getStorageProvider().loadUser(uuid, targetName).thenAccept(user -> {
                    sender.sendMessage(Component.text("--- Info for " + targetName + " ---", NamedTextColor.GOLD));
                    sender.sendMessage(Component.text("Primary Group: ", NamedTextColor.GRAY).append(Component.text(user.getPrimaryGroup(), NamedTextColor.WHITE)));
                    // The prefix and suffix shown are the ones `UserManager` resolves for the
                    // loaded user, not only values stored directly on the user.
                    sender.sendMessage(Component.text("Prefix: ", NamedTextColor.GRAY).append(Component.text(plugin.getUserManager().getResolvedPrefix(user), NamedTextColor.WHITE)));
                    sender.sendMessage(Component.text("Suffix: ", NamedTextColor.GRAY).append(Component.text(plugin.getUserManager().getResolvedSuffix(user), NamedTextColor.WHITE)));
                    // Counts only nodes set on the user itself. Nodes inherited through groups are
                    // not included.
                    sender.sendMessage(Component.text("Personal Nodes: ", NamedTextColor.GRAY).append(Component.text(user.getNodes().size(), NamedTextColor.WHITE)));
                });
            });
            return true;
        }

        // --- GROUP DELETE ---
        if (type.equals("group") && actionType.equals("delete") && args.length == 3) {
            if (plugin.getGroupManager().getGroup(targetName) == null) { sender.sendMessage(Component.text("Group not found.", NamedTextColor.RED)); return true; }
            // The group is dropped from the in-memory manager before the asynchronous delete, so
            // lookups fail at once. Other servers are only notified after storage has finished
            // deleting.
            plugin.getGroupManager().unloadGroup(targetName);
            plugin.getStorageProvider().deleteGroup(targetName).thenRun(() -> {
                plugin.getRedisManager().publishGroupUpdate(targetName);
                sender.sendMessage(Component.text("Deleted group " + targetName, NamedTextColor.GREEN));
            });
            return true;
        }

        // --- GROUP INFO ---
        if (type.equals("group") && actionType.equals("info") && args.length == 3) {
            Group group = plugin.getGroupManager().getGroup(targetName);
            if (group == null) { sender.sendMessage(Component.text("Group not found.", NamedTextColor.RED)); return true; }
            
            sender.sendMessage(Component.text("--- Info for Group: " + targetName + " ---", NamedTextColor.GOLD));
            sender.sendMessage(Component.text("Weight: ", NamedTextColor.GRAY).append(Component.text(group.getWeight(), NamedTextColor.WHITE)));
            // A null prefix or suffix is shown as "None" rather than passing null to the text
            // component.
            sender.sendMessage(Component.text("Prefix: ", NamedTextColor.GRAY).append(Component.text(group.getPrefix() == null ? "None" : group.getPrefix(), NamedTextColor.WHITE)));
            sender.sendMessage(Component.text("Suffix: ", NamedTextColor.GRAY).append(Component.text(group.getSuffix() == null ? "None" : group.getSuffix(), NamedTextColor.WHITE)));
            sender.sendMessage(Component.text("Inherits: ", NamedTextColor.GRAY).append(Component.text(String.join(", ", group.getInheritedGroups()), NamedTextColor.WHITE)));
            sender.sendMessage(Component.text("Nodes: ", NamedTextColor.GRAY).append(Component.text(group.getNodes().size(), NamedTextColor.WHITE)));
            return true;
        }

        // --- USER PERMISSIONS LIST ---
        if (type.equals("user") && actionType.equals("permission") && args.length == 4 && args[3].equalsIgnoreCase("list")) {
            plugin.getStorageProvider().getOfflineUuid(targetName).thenAccept(uuid -> {
                if (uuid == null) { sender.sendMessage(Component.text("Player not found.", NamedTextColor.RED)); return; }
                plugin.getStorageProvider().loadUser(uuid, targetName).thenAccept(user -> {
                    sender.sendMessage(Component.text("--- Permissions for " + targetName + " ---", NamedTextColor.GOLD));
                    for (Node node : user.getNodes()) {
                        // Each node shows its permission, its boolean value and its server
                        // context. Granted nodes are green and negated (false) nodes are red.
                        sender.sendMessage(Component.text("- " + node.permission() + " = " + node.value() + " [" + node.serverContext() + "]", node.value() ? NamedTextColor.GREEN : NamedTextColor.RED));
                    }
                });
            });
            return true;
        }

        // --- GROUP PERMISSIONS LIST ---
        if (type.equals("group") && actionType.equals("permission") && args.length == 4 && args[3].equalsIgnoreCase("list")) {
            Group group = plugin.getGroupManager().getGroup(targetName);
            if (group == null) { sender.sendMessage(Component.text("Group not found.", NamedTextColor.RED)); return true; }
            sender.sendMessage(Component.text("--- Permissions for Group: " + targetName + " ---", NamedTextColor.GOLD));
            for (Node node : group.getNodes()) {
                sender.sendMessage(Component.text("- " + node.permission() + " = " + node.value() + " [" + node.serverContext() + "]", node.value() ? NamedTextColor.GREEN : NamedTextColor.RED));
            }
            return true;
        }

        // --- TRACK DELETE ---
        if (type.equals("track") && actionType.equals("delete") && args.length == 3) {
            if (plugin.getTrackManager().getTrack(targetName) == null) { sender.sendMessage(Component.text("Track not found.", NamedTextColor.RED)); return true; }
            // Unlike group delete, no Redis update is published here, so only the local track
            // manager is updated right away.
            plugin.getTrackManager().unloadTrack(targetName);
            plugin.getStorageProvider().deleteTrack(targetName).thenRun(() -> sender.sendMessage(Component.text("Deleted track " + targetName, NamedTextColor.GREEN)));
            return true;
        }

        // --- TRACK CREATE ---
        if (type.equals("track") && actionType.equals("create") && args.length >= 4) {
            // The remaining arguments, in the order typed, form the track path. For example, `/ola
            // track staff create helper mod admin` gives `[helper, mod, admin]`.
            List<String> groups = Arrays.asList(Arrays.copyOfRange(args, 3, args.length));
            // Every group must already exist in the manager. The first unknown name aborts before
            // anything is loaded or saved.
            for (String groupName : groups) {
                if (plugin.getGroupManager().getGroup(groupName) == null) {
                    sender.sendMessage(Component.text("Group '" + groupName + "' does not exist! Track creation aborted.", NamedTextColor.RED));
                    return true;
                }
            }
            Track track = new Track(targetName, groups);
            // The track is loaded into memory before the save completes, so it can be used
            // immediately, before the confirmation arrives.
            plugin.getTrackManager().loadTrack(track);
            plugin.getStorageProvider().saveTrack(track).thenRun(() -> {
                sender.sendMessage(Component.text("Created track " + targetName + " with path: " + String.join(" -> ", groups), NamedTextColor.GREEN));
            });
            return true;
        }

        // --- USER TRACK (Promote/Demote) ---
        if (type.equals("user") && actionType.equals("track") && args.length == 5) {
            String action = args[3].toLowerCase(); 
            String trackName = args[4];
            
            // The track is checked on the calling thread before any asynchronous lookup starts.
            Track track = plugin.getTrackManager().getTrack(trackName);
            if (track == null) { sender.sendMessage(Component.text("Track '" + trackName + "' does not exist.", NamedTextColor.RED)); return true; }
            
            plugin.getStorageProvider().getOfflineUuid(targetName).thenAccept(uuid -> {
                if (uuid == null) { sender.sendMessage(Component.text("Player '" + targetName + "' not found.", NamedTextColor.RED)); return; }
                plugin.getStorageProvider().loadUser(uuid, targetName).thenAccept(user -> {
                    // Only the exact word "promote" moves forward along the track. Any other
                    // action word, not just "demote", takes the previous-group path.
                    Optional<String> newGroup = action.equals("promote") 
                            ? plugin.getTrackManager().getNextGroup(track, user.getPrimaryGroup())
                            : plugin.getTrackManager().getPreviousGroup(track, user.getPrimaryGroup());
                    
                    // An empty result means there is no neighbouring group in that direction from
                    // the user's current primary group.
                    if (newGroup.isEmpty()) {
                        sender.sendMessage(Component.text(targetName + " has reached the end of track '" + trackName + "'.", NamedTextColor.YELLOW));
                        return;
                    }

                    String oldGroupName = user.getPrimaryGroup();
                    String newGroupName = newGroup.get();
                    
                    // The promote or demote event is fired before any storage write, and any
                    // exception from listeners is ignored.
                    if (action.equals("promote")) try { OlaPermissionsAPI.get().getEventBus().fire(new UserPromoteEvent(user, track, oldGroupName, newGroupName)); } catch(Exception ignored) {}
                    else try { OlaPermissionsAPI.get().getEventBus().fire(new UserDemoteEvent(user, track, oldGroupName, newGroupName)); } catch(Exception ignored) {}

                    // The old group node is removed in the global server and world context, then
                    // `thenCompose` makes sure the new `group.<name>` node is saved only after the
                    // removal has finished. Both names are lowercased, matching the node format
                    // used by `user group add`. The new primary group is stored last, since the
                    // next step along the track is counted from it.
                    plugin.getStorageProvider().removeUserPermission(uuid, "group." + oldGroupName.toLowerCase(), "global", "global")
                        .thenCompose(v -> plugin.getStorageProvider().saveUserPermission(uuid, new Node("group." + newGroupName.toLowerCase(), true, 0, "global", "global")))
                        .thenCompose(v -> plugin.getStorageProvider().setUserPrimaryGroup(uuid, newGroupName))
                        .thenRun(() -> {
                            plugin.getRedisManager().publishUserUpdate(uuid);
                            // Appending "d" to the action word builds the past tense: "promote"
                            // becomes "promoted" and "demote" becomes "demoted".
                            sender.sendMessage(Component.text(targetName + " was " + action + "d to: " + newGroup.get(), NamedTextColor.GREEN));
                    });
                });
            });
            return true;
        }

        // --- USER PARENT SET ---
        if (type.equals("user") && actionType.equals("parent") && args.length == 5 && args[3].equalsIgnoreCase("set")) {
            String groupName = args[4];
            if (plugin.getGroupManager().getGroup(groupName) == null) { sender.sendMessage(Component.text("Group does not exist.", NamedTextColor.RED)); return true; }
            plugin.getStorageProvider().getOfflineUuid(targetName).thenAccept(uuid -> {
                if (uuid == null) { sender.sendMessage(Component.text("Player not found.", NamedTextColor.RED)); return; }
                plugin.getStorageProvider().setUserPrimaryGroup(uuid, groupName).thenRun(() -> {
                    plugin.getRedisManager().publishUserUpdate(uuid);
                    sender.sendMessage(Component.text("Set primary group of " + targetName + " to " + groupName, NamedTextColor.GREEN));
                });
            });
            return true;
        }

        // --- PERMISSIONS ---
        if (actionType.equals("permission") && args.length >= 5) {
            String action = args[3].toLowerCase();
            String rawNode = args[4];
            // A leading minus marks a negated node. For example, `-fly.use` becomes permission
            // `fly.use` with value false.
            boolean isNegated = rawNode.startsWith("-");
            String permissionNode = isNegated ? rawNode.substring(1) : rawNode;
            // Permanent adds keep an expiry of 0, and the server and world default to "global"
            // unless overridden below.
            long expiry = 0;
            String serverContext = "global";
            String worldContext = "global";
            
            if (action.equals("addtemp")) {
                if (args.length < 6) { sender.sendMessage(Component.text("You must specify a duration in seconds for addtemp.", NamedTextColor.RED)); return true; }
                // The duration is in seconds and is added to the current time in milliseconds. For
                // example, 3600 gives now + 3,600,000 ms. A non-numeric duration aborts with a
                // message.
                try { expiry = System.currentTimeMillis() + (Long.parseLong(args[5]) * 1000L); } catch (NumberFormatException e) { sender.sendMessage(Component.text("Duration must be a number.", NamedTextColor.RED)); return true; }
            }
            
            // Every argument is scanned, so a `server=` or `world=` option may appear anywhere,
            // and the last one wins. The prefix match ignores case but the value keeps its case:
            // `SERVER=Lobby` gives "Lobby". The numbers 7 and 6 are the lengths of "server=" and
            // "world=".
            for (String arg : args) {
                if (arg.toLowerCase().startsWith("server=")) serverContext = arg.substring(7);
                if (arg.toLowerCase().startsWith("world=")) worldContext = arg.substring(6);
            }
            
            // The node is built once for both targets. The remove paths use only the permission
            // name and the context, not the value or expiry.
            Node node = new Node(permissionNode, !isNegated, expiry, serverContext, worldContext);
            // Final copies are needed because the original context variables were reassigned and
            // cannot be captured by the lambdas.
            final String fServer = serverContext; 
            final String fWorld = worldContext;

            if (type.equals("user")) {
                plugin.getStorageProvider().getOfflineUuid(targetName).thenAccept(uuid -> {
                    if (uuid == null) { sender.sendMessage(Component.text("Player '" + targetName + "' not found.", NamedTextColor.RED)); return; }
                    
                    // Only "remove" deletes. Every other action word, including "add" and
                    // "addtemp", saves the node.
                    if (action.equals("remove")) {
                        plugin.getStorageProvider().removeUserPermission(uuid, permissionNode, fServer, fWorld).thenRun(() -> {
                            plugin.getRedisManager().publishUserUpdate(uuid);
                            sender.sendMessage(Component.text("Removed permission " + permissionNode + " from " + targetName, NamedTextColor.GREEN));
                        });
                    } else {
                        plugin.getStorageProvider().saveUserPermission(uuid, node).thenRun(() -> {
                            plugin.getRedisManager().publishUserUpdate(uuid);
                            sender.sendMessage(Component.text("Added permission " + permissionNode + " to " + targetName, NamedTextColor.GREEN));
                        });
                    }
                });
            } else if (type.equals("group")) {
                if (action.equals("remove")) {
                    plugin.getStorageProvider().removeGroupPermission(targetName, permissionNode, fServer, fWorld).thenRun(() -> {
                        plugin.getRedisManager().publishGroupUpdate(targetName);
                        sender.sendMessage(Component.text("Removed permission " + permissionNode + " from group " + targetName, NamedTextColor.GREEN));
                    });
                } else {
                    plugin.getStorageProvider().saveGroupPermission(targetName, node).thenRun(() -> {
                        plugin.getRedisManager().publishGroupUpdate(targetName);
                        sender.sendMessage(Component.text("Added permission " + permissionNode + " to group " + targetName, NamedTextColor.GREEN));
                    });
                }
            }
            return true;
        }
        
        // --- PREFIX & SUFFIX ---
        if ((actionType.equals("prefix") || actionType.equals("suffix")) && args.length >= 4) {
            String action = args[3].toLowerCase();
            // "unset" stores an empty string. Otherwise every argument from index 4 on is joined
            // with single spaces, so `set &7[VIP] Player` stores "&7[VIP] Player".
            String value = action.equals("unset") ? "" : String.join(" ", Arrays.copyOfRange(args, 4, args.length));
            boolean isPrefix = actionType.equals("prefix");
            
            if (type.equals("user")) {
                plugin.getStorageProvider().getOfflineUuid(targetName).thenAccept(uuid -> {
                    if (uuid == null) { sender.sendMessage(Component.text("Player '" + targetName + "' not found.", NamedTextColor.RED)); return; }
                    (isPrefix ? plugin.getStorageProvider().setUserPrefix(uuid, value) : plugin.getStorageProvider().setUserSuffix(uuid, value))
                        .thenRun(() -> {
                            plugin.getRedisManager().publishUserUpdate(uuid); 
                            // The message says "Updated" only for the exact action "set". Any
                            // other action word reports "Cleared".
                            sender.sendMessage(Component.text((action.equals("set") ? "Updated " : "Cleared ") + actionType + " for user " + targetName, NamedTextColor.GREEN));
                    });
                });
            } else if (type.equals("group")) {
                (isPrefix ? plugin.getStorageProvider().setGroupPrefix(targetName, value) : plugin.getStorageProvider().setGroupSuffix(targetName, value))
                    .thenRun(() -> {
                        plugin.getRedisManager().publishGroupUpdate(targetName); 
                        sender.sendMessage(Component.text((action.equals("set") ? "Updated " : "Cleared ") + actionType + " for group " + targetName, NamedTextColor.GREEN));
                });
            }
            return true;
        }

        // --- USER GROUP ---
        if (type.equals("user") && actionType.equals("group") && args.length >= 4) {
            String subAction = args[3].toLowerCase();
            // Lists the groups `UserManager` reports as active for the loaded user, which can
            // differ from the raw `group.` nodes.
            if (subAction.equals("list")) {
                plugin.getStorageProvider().getOfflineUuid(targetName).thenAccept(uuid -> {
                    // An unknown name ends this branch without sending any message.
                    if (uuid == null) return;
                    plugin.getStorageProvider().loadUser(uuid, targetName).thenAccept(user -> {
                        sender.sendMessage(Component.text("--- Groups for User: " + targetName + " ---", NamedTextColor.GOLD));
                        for (Group group : plugin.getUserManager().getActiveGroups(user)) {
                            sender.sendMessage(Component.text("- " + group.getIdentifier(), NamedTextColor.GREEN));
                        }
                    });
                });
                return true;
            } else if (args.length >= 5) {
                String groupName = args[4];
                // Add and remove both require the group to exist in the manager, so a stale node
                // for a deleted group cannot be removed here.
                if (plugin.getGroupManager().getGroup(groupName) == null) { sender.sendMessage(Component.text("Group does not exist.", NamedTextColor.RED)); return true; }
                long expiry = 0; String serverContext = "global";
                // The optional sixth argument is a duration in seconds, added to the current
                // milliseconds. A value that does not parse aborts with a message.
                if (args.length >= 6) { try { expiry = System.currentTimeMillis() + (Long.parseLong(args[5]) * 1000L); } catch (NumberFormatException e) { sender.sendMessage(Component.text("Duration must be a number.", NamedTextColor.RED)); return true; } }
                // The server context here is the bare seventh argument, not a `server=` option,
                // and the world is always "global".
                if (args.length >= 7) serverContext = args[6];
                long fExpiry = expiry; final String fServer = serverContext;

                plugin.getStorageProvider().getOfflineUuid(targetName).thenAccept(uuid -> {
                    if (uuid == null) return;
                    if (subAction.equals("add")) {
                        Node node = new Node("group." + groupName.toLowerCase(), true, fExpiry, fServer, "global");
                        plugin.getStorageProvider().saveUserPermission(uuid, node).thenRun(() -> {
                            plugin.getRedisManager().publishUserUpdate(uuid);
                            sender.sendMessage(Component.text("Added group " + groupName + " to " + targetName, NamedTextColor.GREEN));
                        });
                    } else if (subAction.equals("remove")) {
                        // Removal must use the same server context the group was added with,
                        // because the node is matched by permission, server and world.
                        plugin.getStorageProvider().removeUserPermission(uuid, "group." + groupName.toLowerCase(), fServer, "global").thenRun(() -> {
                            plugin.getRedisManager().publishUserUpdate(uuid);
                            sender.sendMessage(Component.text("Removed group " + groupName + " from " + targetName, NamedTextColor.GREEN));
                        });
                    }
                });
                // A fourth argument other than "list" with fewer than five arguments skips both
                // branches and falls through toward the help text.
                return true;
            }
        }

        // --- GROUP PARENT ---
        if (type.equals("group") && actionType.equals("parent") && args.length == 5) {
            String subAction = args[3].toLowerCase(); String parentName = args[4];
            // Both the child and the parent must already be loaded groups.
            if (plugin.getGroupManager().getGroup(targetName) == null || plugin.getGroupManager().getGroup(parentName) == null) { sender.sendMessage(Component.text("One of the groups does not exist.", NamedTextColor.RED)); return true; }

            if (subAction.equals("add")) {
                // The cached group's inherited list is changed in place before the storage write,
                // so local lookups see the change immediately.
                plugin.getGroupManager().getGroup(targetName).getInheritedGroups().add(parentName);
                plugin.getStorageProvider().addGroupParent(targetName, parentName).thenRun(() -> {
                    plugin.getRedisManager().publishGroupUpdate(targetName);
                    sender.sendMessage(Component.text("Added parent " + parentName + " to group " + targetName, NamedTextColor.GREEN));
                });
            } else if (subAction.equals("remove")) {
                plugin.getGroupManager().getGroup(targetName).getInheritedGroups().remove(parentName);
                plugin.getStorageProvider().removeGroupParent(targetName, parentName).thenRun(() -> {
                    plugin.getRedisManager().publishGroupUpdate(targetName);
                    sender.sendMessage(Component.text("Removed parent " + parentName + " from group " + targetName, NamedTextColor.GREEN));
                });
            }
            return true;
        }

        // --- GROUP CREATE ---
        if (type.equals("group") && actionType.equals("create") && (args.length == 3 || args.length == 4)) {
            // The weight is optional and defaults to 0. A non-numeric weight aborts the command
            // with a message.
            int weight = 0;
            if (args.length == 4) { try { weight = Integer.parseInt(args[3]); } catch (NumberFormatException e) { sender.sendMessage(Component.text("Weight must be a valid number.", NamedTextColor.RED)); return true; } }
            final int finalWeight = weight;

            // The group is created in storage only, with no call to the local group manager, and
            // an update is published once creation finishes.
            plugin.getStorageProvider().createGroup(targetName, finalWeight).thenRun(() -> {
                plugin.getRedisManager().publishGroupUpdate(targetName);
                sender.sendMessage(Component.text("Created group " + targetName + " with weight " + finalWeight, NamedTextColor.GREEN));
            });
            return true;
        }

        // Reached when no pattern matched, including unknown actions and wrong argument counts.
        sendHelp(sender);
        return true;
    }

    /**
     * Prints the usage lines in red. This is shown both for too few arguments and for commands
     * that matched no pattern.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Component.text("Usage:", NamedTextColor.RED));
        sender.sendMessage(Component.text("/ola import luckperms", NamedTextColor.RED));
        sender.sendMessage(Component.text("/ola user <name> info", NamedTextColor.RED));
        sender.sendMessage(Component.text("/ola user <name> permission list", NamedTextColor.RED));
        sender.sendMessage(Component.text("/ola user <name> permission <add|remove|addtemp> <node> [duration] [server=X] [world=Y]", NamedTextColor.RED));
        sender.sendMessage(Component.text("/ola user <name> <prefix|suffix> <set|unset> <value>", NamedTextColor.RED));
        sender.sendMessage(Component.text("/ola user <name> parent set <group>", NamedTextColor.RED));
        sender.sendMessage(Component.text("/ola user <name> track <promote|demote> <track>", NamedTextColor.RED));
        
        sender.sendMessage(Component.text("/ola group <name> create [weight]", NamedTextColor.RED));
        sender.sendMessage(Component.text("/ola group <name> info", NamedTextColor.RED));
        sender.sendMessage(Component.text("/ola group <name> parent <add|remove> <group>", NamedTextColor.RED));
        sender.sendMessage(Component.text("/ola group <name> permission list", NamedTextColor.RED));
        sender.sendMessage(Component.text("/ola group <name> permission <add|remove|addtemp> <node> [duration] [server=X] [world=Y]", NamedTextColor.RED));
        sender.sendMessage(Component.text("/ola group <name> <prefix|suffix> <set|unset> <value>", NamedTextColor.RED));
        
        sender.sendMessage(Component.text("/ola track <name> create <group1> <group2>...", NamedTextColor.RED));
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Non-admins get an empty list, so nothing is suggested to senders who cannot run the
        // command.
        if (!sender.hasPermission("olapermissions.admin")) return Collections.emptyList();
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            StringUtil.copyPartialMatches(args[0], Arrays.asList("user", "group", "track", "import"), completions);
        } 
        else if (args.length == 2) {
            // Returning null, rather than an empty list, makes Bukkit fall back to suggesting
            // online player names for the user target.
            if (args[0].equalsIgnoreCase("user")) return null; 
            if (args[0].equalsIgnoreCase("group")) {
                // The stream's collected list is added to, so the keyword "list" is offered
                // alongside the group names.
                List<String> groups = plugin.getGroupManager().getGroups().stream().map(Group::getIdentifier).collect(Collectors.toList());
                groups.add("list");
                StringUtil.copyPartialMatches(args[1], groups, completions);
            }
            else if (args[0].equalsIgnoreCase("track")) {
                // The track names are copied into a new list so that adding "list" leaves the
                // manager's key set untouched.
                List<String> tracks = new ArrayList<>(plugin.getTrackManager().getTracks().keySet());
                tracks.add("list");
                StringUtil.copyPartialMatches(args[1], tracks, completions);
            }
            else if (args[0].equalsIgnoreCase("import")) StringUtil.copyPartialMatches(args[1], Collections.singletonList("luckperms"), completions);
        } 
        else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("user")) StringUtil.copyPartialMatches(args[2], Arrays.asList("permission", "group", "prefix", "suffix", "track", "info"), completions);
            else if (args[0].equalsIgnoreCase("group")) StringUtil.copyPartialMatches(args[2], Arrays.asList("permission", "parent", "create", "delete", "prefix", "suffix", "info"), completions);
            else if (args[0].equalsIgnoreCase("track")) StringUtil.copyPartialMatches(args[2], Arrays.asList("create", "delete"), completions);
        } 
        else if (args.length == 4) {
            // Permission actions are offered for both user and group targets, because only
            // `args[2]` is checked.
            if (args[2].equalsIgnoreCase("permission")) StringUtil.copyPartialMatches(args[3], Arrays.asList("add", "remove", "addtemp", "list"), completions);
            else if (args[2].equalsIgnoreCase("group") && args[0].equalsIgnoreCase("user")) StringUtil.copyPartialMatches(args[3], Arrays.asList("add", "remove", "list"), completions);
            else if (args[2].equalsIgnoreCase("parent") && args[0].equalsIgnoreCase("group")) StringUtil.copyPartialMatches(args[3], Arrays.asList("add", "remove"), completions);
            else if (args[2].equalsIgnoreCase("prefix") || args[2].equalsIgnoreCase("suffix")) StringUtil.copyPartialMatches(args[3], Arrays.asList("set", "unset"), completions);
            else if (args[2].equalsIgnoreCase("track") && args[0].equalsIgnoreCase("user")) StringUtil.copyPartialMatches(args[3], Arrays.asList("promote", "demote"), completions);
            else if (args[0].equalsIgnoreCase("track") && args[2].equalsIgnoreCase("create")) {
                List<String> groups = plugin.getGroupManager().getGroups().stream().map(Group::getIdentifier).collect(Collectors.toList());
                StringUtil.copyPartialMatches(args[3], groups, completions);
            }
        } 
        else if (args.length >= 5) {
            // For permission commands, only the argument being typed is completed, with the
            // context option prefixes, whatever position it is in.
            if (args[2].equalsIgnoreCase("permission") && !args[3].equalsIgnoreCase("list")) StringUtil.copyPartialMatches(args[args.length - 1], Arrays.asList("server=", "world="), completions);
            else if (args[2].equalsIgnoreCase("group") && (args[3].equalsIgnoreCase("add") || args[3].equalsIgnoreCase("remove"))) {
                List<String> groups = plugin.getGroupManager().getGroups().stream().map(Group::getIdentifier).collect(Collectors.toList());
                StringUtil.copyPartialMatches(args[4], groups, completions);
            }
            else if (args[2].equalsIgnoreCase("parent") && (args[3].equalsIgnoreCase("add") || args[3].equalsIgnoreCase("remove"))) {
                List<String> groups = plugin.getGroupManager().getGroups().stream().map(Group::getIdentifier).collect(Collectors.toList());
                StringUtil.copyPartialMatches(args[4], groups, completions);
            }
            else if (args[2].equalsIgnoreCase("track") && args[0].equalsIgnoreCase("user")) {
                List<String> tracks = new ArrayList<>(plugin.getTrackManager().getTracks().keySet());
                StringUtil.copyPartialMatches(args[4], tracks, completions);
            }
            else if (args[0].equalsIgnoreCase("track") && args[2].equalsIgnoreCase("create")) {
                List<String> groups = plugin.getGroupManager().getGroups().stream().map(Group::getIdentifier).collect(Collectors.toList());
                // Track creation accepts any number of groups, so group names are suggested for
                // whichever argument is currently being typed.
                StringUtil.copyPartialMatches(args[args.length - 1], groups, completions);
            }
        }
        // Suggestions are sorted alphabetically, so keywords such as "list" appear in order among
        // the group or track names.
        Collections.sort(completions);
        return completions;
    }
}
