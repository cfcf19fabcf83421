/*
 * Stand-in for Bukkit's ServicesManager: plugins register providers of a service and others load them.
 */
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    <T> T load(Class<T> service);
}
