// Stand-in for the Bukkit API (see README.md).
package org.bukkit;

import java.util.UUID;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only five of the many methods of the Bukkit Server interface.
 */
public interface Server {

    OfflinePlayer getOfflinePlayer(UUID id);

    BukkitScheduler getScheduler();

    int broadcastMessage(String message);

    PluginManager getPluginManager();

    ServicesManager getServicesManager();
}
