/*
 * Stand-in for Bukkit's CommandSender: an adventure Audience with a name and permissions.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    String getName();
}
