/*
 * Stand-in for Bukkit's Player: an online player who sends commands and holds permissions.
 */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    World getWorld();
    boolean isOnline();
    void updateCommands();
}
