package com.zaltavel.voidlottery.data;

import com.zaltavel.voidlottery.VoidLottery;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Datos de la ronda actual: el bote y los boletos de cada jugador.
 * Se leen de data.yml en la carpeta del plugin al crearse y se escriben con save().
 */
public class LotteryData {

    private final VoidLottery plugin;
    private final File file;
    private final Map<UUID, Integer> tickets = new HashMap<>();
    private double pot;

    public LotteryData(VoidLottery plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.yml");

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        pot = yaml.getDouble("pot", 0.0);
        // Tickets are stored as tickets.<uuid>: <count>.
        ConfigurationSection section = yaml.getConfigurationSection("tickets");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                tickets.put(UUID.fromString(key), yaml.getInt("tickets." + key, 0));
            }
        }
    }

    /** Guarda el bote y los boletos en data.yml. */
    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("pot", pot);
        for (Map.Entry<UUID, Integer> entry : tickets.entrySet()) {
            yaml.set("tickets." + entry.getKey(), entry.getValue());
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("No se pudieron guardar los datos de la loteria: " + e.getMessage());
        }
    }

    public int getTickets(UUID player) {
        return tickets.getOrDefault(player, 0);
    }

    public void addTickets(UUID player, int amount) {
        tickets.merge(player, amount, Integer::sum);
    }

    public int getTotalTickets() {
        return tickets.values().stream().mapToInt(Integer::intValue).sum();
    }

    /** Cada jugador con boletos y su cantidad. */
    public Map<UUID, Integer> getAllTickets() {
        return tickets;
    }

    public double getPot() {
        return pot;
    }

    public void addToPot(double amount) {
        pot += amount;
    }

    public void resetPot() {
        pot = 0;
    }

    public void resetTickets() {
        tickets.clear();
    }
}
