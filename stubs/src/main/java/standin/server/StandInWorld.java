// Stand-in server part (no registry serves Bukkit here): the one world: blocks by position and the items dropped in it.
package standin.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {
    private final Map<List<Integer>, StandInBlock> blocks = new HashMap<>();
    private final List<ItemStack> drops = new CopyOnWriteArrayList<>();

    /** The block there (AIR until set). */
    @Override
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), at -> new StandInBlock());
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        drops.add(item.clone());
        // Returns an Item that is not spawned and sits at the exact location, while Bukkit spawns
        // it with a small random offset.
        return new StandInItem(location, item.clone());
    }

    /** Copies of everything dropped so far, in order. */
    public List<ItemStack> drops() {
        return drops;
    }
}
