/*
 * Stand-in for Bukkit's Permissible: answers permission checks.
 */
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean isPermissionSet(String name);
    boolean isPermissionSet(Permission perm);
    boolean hasPermission(String name);
    boolean hasPermission(Permission perm);
    void recalculatePermissions();
}
