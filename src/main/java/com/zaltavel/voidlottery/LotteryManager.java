package com.zaltavel.voidlottery;

import com.zaltavel.voidlottery.data.LotteryData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Orquestación de la lógica de la lotería: venta de boletos, actualización del bote,
 * sorteo ponderado por la cantidad de boletos y reparto del premio vía Vault.
 * También gestiona el sorteo automático programado.
 */
public class LotteryManager {

    private final VoidLottery plugin;
    private final Economy economy;
    private final LotteryData data;
    private final Random random = new Random();
    /**
     * -1 means no automatic draw is scheduled.
     */
    private int taskId = -1;

    public LotteryManager(VoidLottery plugin, Economy economy, LotteryData data) {
        this.plugin = plugin;
        this.economy = economy;
        this.data = data;
    }

    public enum BuyResult {
        SUCCESS, INVALID_AMOUNT, NOT_ENOUGH_MONEY, LIMIT_REACHED
    }

    /** Compra boletos para el jugador, descontando el costo y sumándolo al bote. */
    public BuyResult buyTickets(Player player, int amount) {
        if (amount <= 0) {
            return BuyResult.INVALID_AMOUNT;
        }

        int maxPerPlayer = plugin.getConfig().getInt("max-tickets-per-player", 0);
        // A limit of 0 or less means there is no per-player limit.
        if (maxPerPlayer > 0) {
            int current = data.getTickets(player.getUniqueId());
            // The new purchase is counted too, so with a limit of 10 and 8 tickets held, buying 3
            // is rejected.
            if (current + amount > maxPerPlayer) {
                return BuyResult.LIMIT_REACHED;
            }
        }

        double ticketPrice = plugin.getConfig().getDouble("ticket-price", 100.0);
        double totalCost = ticketPrice * amount;

        if (!economy.has(player, totalCost)) {
            return BuyResult.NOT_ENOUGH_MONEY;
        }

        economy.withdrawPlayer(player, totalCost);
        data.addTickets(player.getUniqueId(), amount);
        data.addToPot(totalCost);
        data.save();
        return BuyResult.SUCCESS;
    }

    public enum DrawResult {
        SUCCESS, NOT_ENOUGH_TICKETS
    }

    /**
     * Resultado de un sorteo: contiene quién ganó (nulo si no hubo boletos suficientes),
     * el premio otorgado y los datos necesarios para anunciar el resultado.
     */
    public static class DrawOutcome {
        public final DrawResult result;
        public final UUID winner;
        public final double prize;
        public final int totalTickets;

        public DrawOutcome(DrawResult result, UUID winner, double prize, int totalTickets) {
            this.result = result;
            this.winner = winner;
            this.prize = prize;
            this.totalTickets = totalTickets;
        }
    }

    /**
     * Ejecuta el sorteo: elige un ganador al azar ponderado por cada boleto,
     * entrega el premio (un porcentaje del bote) y reinicia la ronda.
     */
    public DrawOutcome draw() {
        int minTickets = plugin.getConfig().getInt("min-tickets-to-draw", 2);
        int totalTickets = data.getTotalTickets();

        // The zero check keeps the draw from running when min-tickets-to-draw is 0 or below,
        // because pickWeightedWinner needs at least one ticket and nextInt rejects a bound of
        // zero.
        if (totalTickets < minTickets || totalTickets == 0) {
            return new DrawOutcome(DrawResult.NOT_ENOUGH_TICKETS, null, 0, totalTickets);
        }

        UUID winner = pickWeightedWinner();
        double pot = data.getPot();
        int winnerPercentage = plugin.getConfig().getInt("winner-percentage", 100);
        // The percentage is divided by 100.0 so the result stays fractional: a pot of 500.0 at 80
        // percent gives a prize of 400.0.
        double prize = pot * (winnerPercentage / 100.0);

        OfflinePlayer offlineWinner = Bukkit.getOfflinePlayer(winner);
        economy.depositPlayer(offlineWinner, prize);

        DrawOutcome outcome = new DrawOutcome(DrawResult.SUCCESS, winner, prize, totalTickets);

        // The whole pot is cleared even when winner-percentage is under 100, so the unpaid share
        // does not carry into the next round.
        data.resetPot();
        data.resetTickets();
        data.save();

        return outcome;
    }

    /** Sorteo ponderado: más boletos = más probabilidades de ganar. */
    private UUID pickWeightedWinner() {
        // One entry per ticket, so a player holding 3 of 10 tickets wins with probability 3/10.
        List<UUID> pool = new ArrayList<>();
        for (Map.Entry<UUID, Integer> entry : data.getAllTickets().entrySet()) {
            for (int i = 0; i < entry.getValue(); i++) {
                pool.add(entry.getKey());
            }
        }
        return pool.get(random.nextInt(pool.size()));
    }

    /** Programa el sorteo automático según el intervalo (en minutos) configurado. */
    public void startAutoDraw() {
        // Any previous task is cancelled first, so calling this again on reload never leaves two
        // repeating draws.
        stopAutoDraw();
        if (!plugin.getConfig().getBoolean("auto-draw.enabled", true)) {
            return;
        }

        long intervalMinutes = plugin.getConfig().getLong("auto-draw.interval-minutes", 60);
        // Minutes become server ticks at 20 per second, so 60 minutes is 72000 ticks. The first
        // draw runs one full interval after scheduling, not immediately.
        long ticks = intervalMinutes * 60L * 20L;

        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            DrawOutcome outcome = draw();
            plugin.broadcastDrawResult(outcome);
        }, ticks, ticks);
    }

    public void stopAutoDraw() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    public LotteryData getData() {
        return data;
    }
}
