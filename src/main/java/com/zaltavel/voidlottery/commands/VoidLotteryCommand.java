/*
 * Sends /voidlottery subcommands to LotteryManager and answers with messages taken from the
 * config. onCommand lowercases the first argument and calls one handler per subcommand, falling
 * back to the help list. It always returns true, so Bukkit never prints the command's usage line.
 * Buying and viewing your own tickets need a Player sender, draw and reload check
 * voidlottery.admin, and pot is open to any sender. Tab completion offers the same subcommand
 * names, filtered by typed prefix and by permission.
 */
package com.zaltavel.voidlottery.commands;

import com.zaltavel.voidlottery.LotteryManager;
import com.zaltavel.voidlottery.VoidLottery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Ejecutor del comando principal /voidlottery y sus subcomandos.
 * Subcomandos:
 *   - buy [cantidad]  : Compra boletos (requiere voidlottery.use)
 *   - pot             : Muestra el bote y los boletos vendidos
 *   - tickets         : Muestra cuántos boletos tienes
 *   - draw            : Fuerza el sorteo y reparto de premios (requiere voidlottery.admin)
 *   - reload          : Recarga la configuración (requiere voidlottery.admin)
 */
public class VoidLotteryCommand implements CommandExecutor, TabCompleter {

    private final VoidLottery plugin;
    private final LotteryManager manager;

    public VoidLotteryCommand(VoidLottery plugin, LotteryManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command shows help instead of failing.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        String sub = args[0].toLowerCase();
        switch (sub) {
            case "buy" -> handleBuy(sender, args);
            case "pot" -> handlePot(sender);
            case "tickets" -> handleTickets(sender);
            case "draw" -> handleDraw(sender);
            case "reload" -> handleReload(sender);
            default -> sendHelp(sender);
        }
        return true;
    }

    private void handleBuy(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg(sender, "only-players");
            return;
        }
        if (!player.hasPermission("voidlottery.use")) {
            msg(sender, "no-permission");
            return;
        }

        // With no count, one ticket is bought, so "/voidlottery buy" buys one. Non-numeric text
        // such as "abc" is rejected here. Zero or negative counts go on to buyTickets, which
        // returns INVALID_AMOUNT.
        int amount = 1;
        if (args.length >= 2) {
            try {
                amount = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                msg(sender, "invalid-amount");
                return;
            }
        }

        LotteryManager.BuyResult result = manager.buyTickets(player, amount);
        // The price is read again only to fill in message text. For 5 tickets at the default
        // 100.0, %cost% becomes "500.0".
        double ticketPrice = plugin.getConfig().getDouble("ticket-price", 100.0);

        switch (result) {
            case SUCCESS -> {
                // %total% is read after the purchase, so it already includes the tickets just
                // bought.
                String message = plugin.getMessage("ticket-bought")
                        .replace("%amount%", String.valueOf(amount))
                        .replace("%cost%", String.valueOf(ticketPrice * amount))
                        .replace("%total%", String.valueOf(manager.getData().getTickets(player.getUniqueId())));
                player.sendMessage(plugin.getPrefix() + message);
            }
            case INVALID_AMOUNT -> msg(sender, "invalid-amount");
            case NOT_ENOUGH_MONEY -> {
                String message = plugin.getMessage("not-enough-money")
                        .replace("%cost%", String.valueOf(ticketPrice * amount));
                sender.sendMessage(plugin.getPrefix() + message);
            }
            case LIMIT_REACHED -> {
                // LIMIT_REACHED only comes back when the configured cap is above zero, so %max% is
                // always a positive number here.
                String message = plugin.getMessage("ticket-limit-reached")
                        .replace("%max%", String.valueOf(plugin.getConfig().getInt("max-tickets-per-player", 0)));
                sender.sendMessage(plugin.getPrefix() + message);
            }
        }
    }

    private void handlePot(CommandSender sender) {
        String message = plugin.getMessage("pot-info")
                .replace("%pot%", String.valueOf(manager.getData().getPot()))
                .replace("%tickets%", String.valueOf(manager.getData().getTotalTickets()));
        sender.sendMessage(plugin.getPrefix() + message);
    }

    private void handleTickets(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            msg(sender, "only-players");
            return;
        }
        String message = plugin.getMessage("tickets-info")
                .replace("%tickets%", String.valueOf(manager.getData().getTickets(player.getUniqueId())));
        sender.sendMessage(plugin.getPrefix() + message);
    }

    private void handleDraw(CommandSender sender) {
        if (!sender.hasPermission("voidlottery.admin")) {
            msg(sender, "no-permission");
            return;
        }

        // On success draw() has already cleared the pot and tickets, so the outcome object is the
        // only record of the winner and prize for the broadcast.
        LotteryManager.DrawOutcome outcome = manager.draw();
        if (outcome.result == LotteryManager.DrawResult.NOT_ENOUGH_TICKETS) {
            msg(sender, "no-tickets-sold");
            return;
        }
        // The admin gets a confirmation, then the whole server gets the same announcement the
        // scheduled draw sends.
        msg(sender, "draw-forced");
        plugin.broadcastDrawResult(outcome);
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("voidlottery.admin")) {
            msg(sender, "no-permission");
            return;
        }
        // The repeating task was scheduled with a fixed tick interval, so it is restarted to pick
        // up changed auto-draw settings, including a switch to disabled.
        plugin.reloadConfig();
        manager.startAutoDraw();
        msg(sender, "reload-success");
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(color(plugin.getMessage("help-header")));
        sender.sendMessage(color(plugin.getMessage("help-buy")));
        sender.sendMessage(color(plugin.getMessage("help-pot")));
        sender.sendMessage(color(plugin.getMessage("help-tickets")));
        // Admin entries are hidden from other senders, matching the permission checks in
        // handleDraw and handleReload.
        if (sender.hasPermission("voidlottery.admin")) {
            sender.sendMessage(color(plugin.getMessage("help-draw")));
            sender.sendMessage(color(plugin.getMessage("help-reload")));
        }
    }

    /**
     * Every reply sent this way carries the configured prefix; help lines do not.
     */
    private void msg(CommandSender sender, String key) {
        sender.sendMessage(plugin.getPrefix() + plugin.getMessage(key));
    }

    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>(Arrays.asList("buy", "pot", "tickets"));
            if (sender.hasPermission("voidlottery.admin")) {
                options.addAll(Arrays.asList("draw", "reload"));
            }
            List<String> completions = new ArrayList<>();
            for (String option : options) {
                // The partial argument is lowercased before matching, so "B" completes to "buy",
                // and an empty argument matches every option.
                if (option.startsWith(args[0].toLowerCase())) {
                    completions.add(option);
                }
            }
            return completions;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("buy")) {
            // These are only sample counts; handleBuy accepts any integer.
            return Arrays.asList("1", "5", "10");
        }
        // Returning an empty list rather than null stops Bukkit from falling back to suggesting
        // player names.
        return new ArrayList<>();
    }
}
