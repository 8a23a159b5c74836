// Stand-in for a Bukkit server, with Vault and an in-memory Economy (see README.md).
package standin;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler, Economy {

    /** Permission defaults from plugin.yml; a test may change one as an admin would. */
    public final Map<String, String> permissionDefaults = new HashMap<>();
    private final File folder;
    private final PrintStream out;
    private final Plugin vault;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<UUID, StandInPlayer> players = new HashMap<>();
    private final Map<UUID, Double> balances = new HashMap<>();
    private final Map<Integer, Task> tasks = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            out.println(message);
        }

        public boolean hasPermission(String name) {
            return true;
        }
    };
    private JavaPlugin plugin;
    private long currentTick;
    private int lastTaskId;

    /** Without economy, neither Vault nor an Economy provider is registered. */
    public StandInServer(File folder, boolean economy, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.vault = economy ? new Plugin() { } : null;
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml through the loader, creates the main class and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.get("permissions"))
                .forEach((permission, values) -> permissionDefaults.put(permission, String.valueOf(values.get("default"))));
        ((Map<String, Object>) description.get("commands")).keySet()
                .forEach(command -> commands.put(command, new PluginCommand()));
        Logger logger = Logger.getAnonymousLogger();
        // Each record is printed as one line here and goes no further.
        logger.setFilter(record -> {
            out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            return false;
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), logger, commands);
        plugin.onEnable();
    }

    /** Runs one console line (see README.md); false after stop. */
    public boolean console(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "as" -> dispatch(player(words[1]), words[2], false);
            case "tab" -> dispatch(player(words[1]), words[2], true);
            case "op" -> player(words[1]).op = true;
            case "balance" -> out.println(words[1] + ": " + balance(player(words[1])));
            case "stop" -> {
                disablePlugin(plugin);
                return false;
            }
            default -> dispatch(console, line.trim(), false);
        }
        return true;
    }

    private void dispatch(CommandSender sender, String text, boolean tab) {
        // As in a chat box, a trailing space makes an empty last argument for tab completion.
        String[] words = text.split(" ", tab ? -1 : 0);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command.");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (tab) {
            out.println(command.getTabCompleter().onTabComplete(sender, command, words[0], args));
        } else {
            command.getExecutor().onCommand(sender, command, words[0], args);
        }
    }

    private StandInPlayer player(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return players.computeIfAbsent(id, key -> new StandInPlayer(name, id));
    }

    private double balance(OfflinePlayer player) {
        // Every account starts at a fixed 1000.0 in this in-memory economy, where under Vault
        // balances come from the installed economy plugin.
        return balances.getOrDefault(player.getUniqueId(), 1000.0);
    }

    /** One server tick: runs each task that is due on it. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks.values())) {
            if (tasks.containsValue(task) && currentTick >= task.first()
                    && (currentTick - task.first()) % task.period() == 0) {
                task.runnable().run();
            }
        }
    }

    public int scheduleSyncRepeatingTask(Plugin owner, Runnable task, long delay, long period) {
        // A period below 1 becomes 1, so the task repeats every tick, whereas Bukkit runs a task
        // with a negative period only once.
        tasks.put(++lastTaskId, new Task(task, currentTick + delay, Math.max(period, 1)));
        return lastTaskId;
    }

    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.getOrDefault(id, new StandInPlayer(null, id));
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public int broadcastMessage(String message) {
        out.println("[Broadcast] " + message);
        return players.size();
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public ServicesManager getServicesManager() {
        return this;
    }

    public Plugin getPlugin(String name) {
        return "Vault".equals(name) ? vault : null;
    }

    public void disablePlugin(Plugin target) {
        // Only the loaded plugin is disabled; any other, such as the Vault handle, is ignored,
        // whereas Bukkit disables any plugin passed to it.
        if (target != null && target == plugin) {
            plugin = null;
            ((JavaPlugin) target).onDisable();
        }
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return vault != null && service == Economy.class ? new RegisteredServiceProvider<>(service.cast(this)) : null;
    }

    public boolean has(OfflinePlayer player, double amount) {
        return balance(player) >= amount;
    }

    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        // Never refuses, even below zero, and returns an empty response, where a Vault provider
        // reports success or failure in it.
        return depositPlayer(player, -amount);
    }

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), balance(player) + amount);
        return new EconomyResponse();
    }

    private record Task(Runnable runnable, long first, long period) {
    }

    private class StandInPlayer implements Player {

        private final String name;
        private final UUID id;
        private boolean op;

        StandInPlayer(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            return id;
        }

        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        public boolean hasPermission(String permission) {
            // Ops get every permission and other players only those whose default is "true". In
            // Bukkit a "false" default is withheld even from ops, and "not op" grants players who
            // are not op.
            return op || "true".equals(permissionDefaults.get(permission));
        }
    }

    /** Arguments: the plugin jar, then --no-economy or nothing; console lines come on standard input. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), !Arrays.asList(args).contains("--no-economy"), out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            Scanner scanner = new Scanner(System.in, StandardCharsets.UTF_8);
            while (scanner.hasNextLine()) {
                lines.add(scanner.nextLine());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // Typed lines run on this thread between ticks, as on a server's main thread.
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick();
                nextTick += 50_000_000L;
            } else {
                try {
                    if (!server.console(line)) {
                        return;
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace(out);
                }
            }
        }
    }
}
