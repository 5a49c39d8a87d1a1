// Stand-in for Bukkit's BlockInventoryHolder (no registry serves Bukkit here): an inventory holder that is a block.
package org.bukkit.inventory;

import org.bukkit.block.Block;

public interface BlockInventoryHolder extends InventoryHolder {
    Block getBlock();
}
