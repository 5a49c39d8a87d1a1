// Stand-in for Bukkit's InventoryView (an interface since 1.21; no registry serves Bukkit here): top + bottom inventory by raw slot.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    /** Null when the cursor is empty. */
    ItemStack getCursor();

    void setCursor(ItemStack item);

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    /** The inventory a raw slot belongs to. */
    Inventory getInventory(int rawSlot);

    /** The slot within that inventory. */
    int convertSlot(int rawSlot);
}
