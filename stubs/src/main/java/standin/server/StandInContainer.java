// Stand-in server part (no registry serves Bukkit here): a container's block state with a live inventory it holds itself.
package standin.server;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public final class StandInContainer implements Container {
    private final Block block;
    private final Material type;
    private final StandInInventory inventory;

    /** block is null for the state an item (a shulker box) carries. */
    public StandInContainer(Block block, Material type, int size) {
        this.block = block;
        this.type = type;
        String name = type.name();
        InventoryType kind = name.endsWith("SHULKER_BOX") ? InventoryType.SHULKER_BOX
                : type == Material.BARREL ? InventoryType.BARREL : type == Material.HOPPER ? InventoryType.HOPPER : InventoryType.CHEST;
        this.inventory = new StandInInventory(this, kind, size, name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT).replace('_', ' '));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Null for an item's state here, where Bukkit throws IllegalStateException for a state that is
     * not placed.
     */
    @Override
    public Block getBlock() {
        return block;
    }

    /** A deep copy (same block, copied contents). */
    public StandInContainer copy() {
        StandInContainer copy = new StandInContainer(block, type, inventory.getSize());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            copy.inventory.setItem(slot, inventory.getItem(slot));
        }
        return copy;
    }
}
