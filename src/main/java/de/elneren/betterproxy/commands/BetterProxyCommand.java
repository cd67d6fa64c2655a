/*
 * Handles /betterproxy for senders holding the better.proxy.command permission. The stats
 * subcommand reports uptime, registered player count and peak players. The dump subcommand copies
 * the UUIDs stored in data.yml into the SQL table, and any other input prints the help lines.
 */
package de.elneren.betterproxy.commands;

import de.elneren.betterproxy.BetterProxy;
import de.elneren.betterproxy.enums.DatabaseType;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class BetterProxyCommand extends Command implements TabExecutor {

    public BetterProxyCommand(final String name) {
        super(name);
    }

    public void execute(final CommandSender sender, final String[] args) {
        if (sender.hasPermission("better.proxy.command")) {
            if (args.length == 1) {
                if (args[0].equalsIgnoreCase("stats")) {
                    // Uptime is split into days, hours, minutes and seconds; for example 90061000
                    // ms gives 90061 s, 1501 min and 25 h, so 1 day, 25 % 24 = 1 hour, 1 minute
                    // and 1 second, shown as 01:01:01:01.
                    final long difference = System.currentTimeMillis() - BetterProxy.getInstance().getStartedMillis();
                    final long days = difference / 1000 / 60 / 60 / 24;
                    final long hours = difference / 1000 / 60 / 60 % 24;
                    final long minutes = difference / 1000 / 60 % 60;
                    final long seconds = difference / 1000 % 60;
                    sender.sendMessage(BetterProxy.getInstance().getPrefix() + "Proxy online time: " + String.format("%02d:%02d:%02d:%02d", days, hours, minutes, seconds));
                    sender.sendMessage(BetterProxy.getInstance().getPrefix() + "Registered players: " + BetterProxy.getInstance().getBetterProxyData().getUUIDList().size());
                    sender.sendMessage(BetterProxy.getInstance().getPrefix() + "Peak players: " + BetterProxy.getInstance().getBetterProxyData().getPeakPlayers());
                } else if (args[0].equalsIgnoreCase("dump")) {
                    // Outside sql mode the dump is refused with a message, because setUUIDList
                    // with file storage would write the file list back to itself.
                    if (BetterProxy.getInstance().getDatabaseType().equals(DatabaseType.SQL)) {
                        sender.sendMessage(BetterProxy.getInstance().getPrefix() + "Dumping file to database...");
                        // In sql mode setUUIDList inserts only the UUIDs not already in the table,
                        // so repeating a dump adds no rows.
                        BetterProxy.getInstance().getBetterProxyData().setUUIDList(BetterProxy.getInstance().getBetterProxyData().getFileUUIDList());
                        sender.sendMessage(BetterProxy.getInstance().getPrefix() + "Dumped file to database!");
                    } else
                        sender.sendMessage(BetterProxy.getInstance().getPrefix() + "Database invalid! Please use sql to dump!");
                } else sendHelp(sender);
            } else sendHelp(sender);
        } else
            sender.sendMessage("§cYou do not have any permission to do that!");
    }

    private void sendHelp(final CommandSender sender) {
        sender.sendMessage(BetterProxy.getInstance().getPrefix() + "§c/betterproxy stats");
        sender.sendMessage(BetterProxy.getInstance().getPrefix() + "§c/betterproxy dump");
    }

    /**
     * Offers both subcommands for the first argument without filtering by what has been typed;
     * further arguments get an empty list.
     */
    public Iterable<String> onTabComplete(final CommandSender sender, final String[] args) {
        final List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            completions.add("stats");
            completions.add("dump");
        }
        return completions;
    }
}
