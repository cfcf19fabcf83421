/*
 * Stand-in for OlaVault's event before a player's permission is granted or revoked.
 */
package com.talbevan.olavault.api.events;

import java.util.UUID;

public class PlayerPermissionChangeEvent extends OlaVaultEvent {
    public enum PermissionAction { GRANTED, REVOKED }

    public PlayerPermissionChangeEvent(UUID player, String permission, String world, PermissionAction action) {
    }
}
