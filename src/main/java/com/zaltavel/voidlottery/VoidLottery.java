/*
 * Starts and stops the lottery plugin. On enable it writes the default config, looks up a Vault
 * economy provider and disables itself if none is found, then builds one LotteryData store and a
 * LotteryManager that shares it, binds a single VoidLotteryCommand as both executor and tab
 * completer, and starts the repeating draw. On disable it cancels that task and saves the data. It
 * also builds draw announcements and config messages, translating '&' color codes, for the manager
 * and the command class.
 */
package com.zaltavel.voidlottery;

import com.zaltavel.voidlottery.commands.VoidLotteryCommand;
import com.zaltavel.voidlottery.data.LotteryData;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Clase principal del plugin VoidLottery.
 * Se encarga de inicializar la configuración, conectar con Vault (economía),
 * registrar el comando principal y delegar la lógica en LotteryManager.
 */
public class VoidLottery extends JavaPlugin {

    private Economy economy;
    private LotteryData data;
    private LotteryManager manager;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // The economy must be resolved first because LotteryManager needs it in its constructor.
        // Returning after disablePlugin leaves data and manager null, which is why onDisable
        // checks both.
        if (!setupEconomy()) {
            getLogger().severe("No se encontro Vault o un plugin de economia. Desactivando VoidLottery.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        data = new LotteryData(this);
        manager = new LotteryManager(this, economy, data);

        VoidLotteryCommand commandExecutor = new VoidLotteryCommand(this, manager);
        getCommand("voidlottery").setExecutor(commandExecutor);
        getCommand("voidlottery").setTabCompleter(commandExecutor);

        // The draw is scheduled last so it only runs once the manager and command are wired.
        // startAutoDraw cancels any earlier task before scheduling a new one.
        manager.startAutoDraw();
        getLogger().info("VoidLottery habilitado correctamente.");
    }

    @Override
    public void onDisable() {
        if (manager != null) {
            manager.stopAutoDraw();
        }
        if (data != null) {
            data.save();
        }
        getLogger().info("VoidLottery deshabilitado. Datos guardados.");
    }

    /**
     * Succeeds only when the Vault plugin is loaded and an Economy provider is registered. The
     * provider is kept in the economy field.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp =
                getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        economy = rsp.getProvider();
        return economy != null;
    }

    /** Anuncia en el chat del servidor el resultado de un sorteo. */
    public void broadcastDrawResult(LotteryManager.DrawOutcome outcome) {
        // A draw that failed for lack of tickets is not announced, so an automatic draw below the
        // minimum passes silently.
        if (outcome.result != LotteryManager.DrawResult.SUCCESS) {
            return;
        }
        OfflinePlayer winner = Bukkit.getOfflinePlayer(outcome.winner);
        // getName can be null for a player the server has never seen, hence the fallback label.
        String winnerName = winner.getName() != null ? winner.getName() : "Desconocido";

        String message = getMessage("draw-broadcast")
                .replace("%winner%", winnerName)
                .replace("%prize%", String.valueOf(outcome.prize))
                .replace("%tickets%", String.valueOf(outcome.totalTickets));

        Bukkit.broadcastMessage(color(message));
    }

    public String getMessage(String key) {
        // A missing key gives an empty string, which still goes through color translation.
        return color(getConfig().getString("messages." + key, ""));
    }

    public String getPrefix() {
        return color(getConfig().getString("messages.prefix", ""));
    }

    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
