// Stand-in for the Bukkit API (see README.md).
package org.bukkit.plugin;

public interface PluginManager {

    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);
}
