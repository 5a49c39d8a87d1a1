// Stand-in for Bukkit's BundleMeta (no registry serves Bukkit here): the items in a bundle.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public interface BundleMeta extends ItemMeta {
    boolean hasItems();

    /** Copies of the items. */
    List<ItemStack> getItems();

    /** Stores copies; null clears. */
    void setItems(List<ItemStack> items);

    void addItem(ItemStack item);
}
