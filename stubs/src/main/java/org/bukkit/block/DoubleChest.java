// Stand-in for Bukkit's DoubleChest (no registry serves Bukkit here): SKSell only tests for it as a holder.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final Inventory inventory;

    /**
     * Any Inventory is taken here; Bukkit requires a DoubleChestInventory.
     */
    public DoubleChest(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
