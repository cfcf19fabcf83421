/*
 * Ties each player's connection to the cached permission user. The user is loaded and cached
 * before login completes, and the player's permissible is replaced at join so that checks resolve
 * through that cached user. World changes are announced on the event bus, and the user is evicted
 * on quit.
 */
package com.talbevan.olapermissions.paper.listener;

import com.talbevan.olapermissions.common.api.OlaPermissionsAPI;
import com.talbevan.olapermissions.common.api.events.WorldContextSwitchEvent;
import com.talbevan.olapermissions.common.manager.UserManager;
import com.talbevan.olapermissions.common.model.User;
import com.talbevan.olapermissions.common.storage.StorageProvider;
import com.talbevan.olapermissions.paper.inject.OlaPermissible;
import com.talbevan.olapermissions.paper.inject.PermissionInjector;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ConnectionListener implements Listener {

    private final StorageProvider storageProvider;
    private final UserManager userManager;
    private final String serverName;

    public ConnectionListener(StorageProvider storageProvider, UserManager userManager, String serverName) {
        this.storageProvider = storageProvider;
        this.userManager = userManager;
        this.serverName = serverName;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // join() blocks this async pre-login thread until storage answers, so the user is cached
        // before the player can reach onJoin.
        User user = storageProvider.loadUser(event.getUniqueId(), event.getName()).join();
        userManager.cacheUser(user);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // LOWEST priority makes this injection run before other join handlers check permissions.
        PermissionInjector.inject(player, new OlaPermissible(player, userManager, serverName));
        // Resends the command tree so the client's available commands reflect the injected
        // permissible.
        player.updateCommands();
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Any exception while firing is discarded, so it never propagates out of this world-change
        // handler.
        try {
            OlaPermissionsAPI.get().getEventBus().fire(new WorldContextSwitchEvent(
                    userManager.getUser(event.getPlayer().getUniqueId()),
                    event.getFrom().getName(),
                    event.getPlayer().getWorld().getName()));
        } catch (Exception ignored) {}
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Evicts the entry cached in onPreLogin.
        userManager.unloadUser(event.getPlayer().getUniqueId());
    }
}
