/*
 * Gives an item to a player without losing any part of it.
 */
package net.beltaza.sell.lib.item;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handing items to players.
 */
public final class Items {

    private Items() {}

    /** Puts the item into the player's inventory; what does not fit drops at their feet. */
    public static void give(Player player, ItemStack item) {
        // addItem returns the leftover stacks that found no room, and each of them is dropped at
        // the player's location.
        for (ItemStack rest : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
    }
}
