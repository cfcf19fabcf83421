/*
 * Stand-in base of the OlaVault change events: a Bukkit event that a listener may cancel.
 */
package com.talbevan.olavault.api.events;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class OlaVaultEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
