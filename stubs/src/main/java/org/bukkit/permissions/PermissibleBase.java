/*
 * Stand-in for Bukkit's PermissibleBase. With no attachments, a permission is not set and is
 * granted to operators only, as Bukkit's default for a permission does. Like the real one, the
 * constructor calls recalculatePermissions.
 */
package org.bukkit.permissions;

public class PermissibleBase implements Permissible {
    private final ServerOperator opable;

    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
        recalculatePermissions();
    }

    @Override public boolean isOp() { return opable != null && opable.isOp(); }
    @Override public boolean isPermissionSet(String name) { return false; }
    @Override public boolean isPermissionSet(Permission perm) { return isPermissionSet(perm.getName()); }
    @Override public boolean hasPermission(String name) { return isOp(); }
    @Override public boolean hasPermission(Permission perm) { return hasPermission(perm.getName()); }
    @Override public void recalculatePermissions() {}
}
