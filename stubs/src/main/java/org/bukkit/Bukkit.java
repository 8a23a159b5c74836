// Stand-in for the Bukkit API (see README.md).
package org.bukkit;

import java.util.UUID;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    /**
     * Replaces any server already set, whereas Bukkit throws when the server is set a second time.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }
}
