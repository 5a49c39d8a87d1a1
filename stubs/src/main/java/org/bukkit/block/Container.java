// Stand-in for Bukkit's Container (no registry serves Bukkit here): a block state with an inventory.
package org.bukkit.block;

import org.bukkit.inventory.BlockInventoryHolder;

public interface Container extends BlockState, BlockInventoryHolder {
}
