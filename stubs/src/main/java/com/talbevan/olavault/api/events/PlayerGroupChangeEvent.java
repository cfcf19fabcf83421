/*
 * Stand-in for OlaVault's event before a player is added to or removed from a group.
 */
package com.talbevan.olavault.api.events;

import java.util.UUID;

public class PlayerGroupChangeEvent extends OlaVaultEvent {
    public enum GroupAction { ADDED, REMOVED }

    public PlayerGroupChangeEvent(UUID player, String group, String world, GroupAction action) {
    }
}
