/*
 * Closes, in one sweep, the open inventory of every online player whose top inventory holder
 * passes the caller's test, such as being a Menu owned by one plugin.
 */
package net.beltaza.sell.lib.gui;

import java.util.ArrayList;
import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Operations on every open menu.
 */
public final class Menus {

    private Menus() {}

    /** Closes the open inventory of every player whose top inventory's holder matches. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> filter) {
        // A copy: closing fires events, and a listener could kick someone.
        for (Player player : new ArrayList<Player>(plugin.getServer().getOnlinePlayers())) {
            InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
            // Inventories without a holder are never handed to the filter.
            if (holder != null && filter.test(holder)) {
                player.closeInventory();
            }
        }
    }
}
