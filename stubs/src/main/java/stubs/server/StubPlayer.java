/*
 * Stand-in server's player: an offline-mode player who is no operator, starts in world "world",
 * and answers permission checks through the PermissibleBase in its field, as a Paper player does.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;

public class StubPlayer implements Player {
    private final StubServer server;
    private final String name;
    private final UUID uniqueId;
    private volatile World world = () -> "world";
    private PermissibleBase perm = new PermissibleBase(this);

    public StubPlayer(StubServer server, String name) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void setWorld(String worldName) { this.world = () -> worldName; }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uniqueId; }
    @Override public World getWorld() { return world; }
    @Override public boolean isOnline() { return server.getPlayer(uniqueId) == this; }
    /**
     * Does nothing, where a Paper player resends the command tree to the client.
     */
    @Override public void updateCommands() {}
    /**
     * Always false, so with PermissibleBase granting operators only, every permission check on
     * this player answers false.
     */
    @Override public boolean isOp() { return false; }
    @Override public boolean isPermissionSet(String name) { return perm.isPermissionSet(name); }
    @Override public boolean isPermissionSet(Permission p) { return perm.isPermissionSet(p); }
    @Override public boolean hasPermission(String name) { return perm.hasPermission(name); }
    @Override public boolean hasPermission(Permission p) { return perm.hasPermission(p); }
    @Override public void recalculatePermissions() { perm.recalculatePermissions(); }

    @Override
    public void sendMessage(Component message) {
        server.out("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
