/*
 * Stand-in for OlaVault's event before a group's prefix or suffix changes.
 */
package com.talbevan.olavault.api.events;

public class GroupMetaChangeEvent extends OlaVaultEvent {
    public GroupMetaChangeEvent(String group, PlayerMetaChangeEvent.MetaType type, String key, String world, String oldValue, String newValue) {
    }
}
