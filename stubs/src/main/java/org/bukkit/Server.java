// Stand-in for Bukkit's Server (no registry serves Bukkit here): only what SKSell and the stand-in call.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    GlobalRegionScheduler getGlobalRegionScheduler();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player with this name, any case; null when none. */
    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    /** A chest-type inventory; size a multiple of 9, at most 54. */
    Inventory createInventory(InventoryHolder owner, int size, String title);

    Iterator<Recipe> recipeIterator();

    ConsoleCommandSender getConsoleSender();

    /** True when a command of that label exists (whatever it answered). */
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
