// Stand-in for the server's block state meta (no registry serves Bukkit here): a shulker box's contents as a snapshot.
package standin.item;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

import standin.server.StandInContainer;

final class StandInBlockStateMeta extends StandInMeta implements BlockStateMeta {
    private final Material type;
    /** Null until one is set; nobody outside holds it. */
    private BlockState state;

    StandInBlockStateMeta(Material type) {
        this.type = type;
    }

    private static BlockState copy(BlockState s) {
        // Only StandInContainer states are copied; any other BlockState is stored and handed back
        // as the same object, whereas the server builds a new snapshot from its saved data on each
        // call.
        return s instanceof StandInContainer c ? c.copy() : s;
    }

    /** The non-empty slots of the state, by slot. */
    private Map<Integer, ItemStack> contents() {
        Map<Integer, ItemStack> out = new TreeMap<>();
        if (state instanceof Container c) {
            ItemStack[] slots = c.getInventory().getContents();
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null && !slots[i].getType().isAir()) {
                    out.put(i, slots[i]);
                }
            }
        }
        return out;
    }

    @Override
    public boolean hasBlockState() {
        return state != null;
    }

    @Override
    public BlockState getBlockState() {
        return state != null ? copy(state) : new StandInContainer(null, type, 27);
    }

    @Override
    public void setBlockState(BlockState state) {
        this.state = copy(state);
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && contents().isEmpty();
    }

    @Override
    public StandInBlockStateMeta clone() {
        StandInBlockStateMeta c = (StandInBlockStateMeta) super.clone();
        c.state = copy(state);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && contents().equals(((StandInBlockStateMeta) o).contents());
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + contents().hashCode();
    }

    @Override
    void describe(StringJoiner j) {
        super.describe(j);
        Map<Integer, ItemStack> contents = contents();
        if (!contents.isEmpty()) {
            j.add("contents=" + contents);
        }
    }
}
