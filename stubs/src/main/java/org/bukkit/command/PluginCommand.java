// Stand-in for the Bukkit API (see README.md).
package org.bukkit.command;

public final class PluginCommand extends Command {

    /**
     * Null until setExecutor runs, unlike Bukkit, where a command's executor starts as its owning
     * plugin.
     */
    private CommandExecutor executor;
    private TabCompleter completer;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }
}
