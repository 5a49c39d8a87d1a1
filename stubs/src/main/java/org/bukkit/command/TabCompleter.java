// Stand-in for Bukkit's TabCompleter (no registry serves Bukkit here).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
