/*
 * Stand-in for OlaVault's event before a player's prefix or suffix changes.
 */
package com.talbevan.olavault.api.events;

import java.util.UUID;

public class PlayerMetaChangeEvent extends OlaVaultEvent {
    public enum MetaType { PREFIX, SUFFIX }

    public PlayerMetaChangeEvent(UUID player, MetaType type, String key, String world, String oldValue, String newValue) {
    }
}
