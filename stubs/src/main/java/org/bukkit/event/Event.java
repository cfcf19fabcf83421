/*
 * Stand-in for Bukkit's Event: the base of everything passed to PluginManager.callEvent.
 */
package org.bukkit.event;

public abstract class Event {
}
