// Stand-in for Bukkit's Inventory (no registry serves Bukkit here): only what SKSell, the lib and the stand-in call.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();

    /** The stack in the slot, live (changes to it change the slot), or null when empty. */
    ItemStack getItem(int index);

    /** Stores a copy; null, air or an amount below 1 empties the slot. */
    void setItem(int index, ItemStack item);

    /** Tops up similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    /** True when no slot holds anything. */
    boolean isEmpty();

    /** The slots items are stored in (for a player: 0-35, without armour and off hand). */
    ItemStack[] getStorageContents();

    InventoryType getType();

    InventoryHolder getHolder();
}
