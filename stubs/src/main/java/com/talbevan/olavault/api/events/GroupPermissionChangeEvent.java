/*
 * Stand-in for OlaVault's event before a group's permission is granted or revoked.
 */
package com.talbevan.olavault.api.events;

public class GroupPermissionChangeEvent extends OlaVaultEvent {
    public GroupPermissionChangeEvent(String group, String permission, String world, PlayerPermissionChangeEvent.PermissionAction action) {
    }
}
