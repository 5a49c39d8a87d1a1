// Stand-in server part (no registry serves Bukkit here): a block; chests, barrels, shulker boxes and hoppers get a live container.
package standin.server;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

final class StandInBlock implements Block {
    private Material type = Material.AIR;
    private BlockState state = new BlockState() { };

    @Override
    public Material getType() {
        return type;
    }

    /** A container type gets a fresh, empty container state. */
    @Override
    public void setType(Material type) {
        this.type = type;
        int size = switch (type) {
            // Other shulker colours, dispensers and furnaces get no container here, unlike Bukkit.
            case CHEST, BARREL, SHULKER_BOX, WHITE_SHULKER_BOX -> 27;
            case HOPPER -> 5;
            default -> 0;
        };
        state = size > 0 ? new StandInContainer(this, type, size) : new BlockState() { };
    }

    /** For a container, the live state: its inventory is the block's. */
    @Override
    public BlockState getState() {
        return state;
    }
}
