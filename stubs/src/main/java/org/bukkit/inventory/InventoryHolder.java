// Stand-in for Bukkit's InventoryHolder (no registry serves Bukkit here).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
