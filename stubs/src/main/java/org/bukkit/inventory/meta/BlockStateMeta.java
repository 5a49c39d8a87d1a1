// Stand-in for Bukkit's BlockStateMeta (no registry serves Bukkit here): the block state an item carries (shulker boxes).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();

    /** A copy to edit; write it back with setBlockState. */
    BlockState getBlockState();

    /** Stores a copy. */
    void setBlockState(BlockState state);
}
