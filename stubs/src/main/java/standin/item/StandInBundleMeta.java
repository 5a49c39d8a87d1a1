// Stand-in for the server's bundle meta (no registry serves Bukkit here).
package standin.item;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;

final class StandInBundleMeta extends StandInMeta implements BundleMeta {
    private List<ItemStack> items = new ArrayList<>();

    @Override
    public boolean hasItems() {
        return !items.isEmpty();
    }

    @Override
    public List<ItemStack> getItems() {
        return copy(items);
    }

    @Override
    public void setItems(List<ItemStack> items) {
        this.items = items == null ? new ArrayList<>() : copy(items);
    }

    @Override
    public void addItem(ItemStack item) {
        // A null or air item is dropped silently here, while the server's bundle meta throws
        // IllegalArgumentException for it.
        if (item != null && !item.getType().isAir()) {
            items.add(item.clone());
        }
    }

    /** Copies of the stacks, without empty ones. */
    private static List<ItemStack> copy(List<ItemStack> from) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack it : from) {
            if (it != null && !it.getType().isAir()) {
                out.add(it.clone());
            }
        }
        return out;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && items.isEmpty();
    }

    @Override
    public StandInBundleMeta clone() {
        StandInBundleMeta c = (StandInBundleMeta) super.clone();
        c.items = copy(items);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && items.equals(((StandInBundleMeta) o).items);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + items.hashCode();
    }

    @Override
    void describe(StringJoiner j) {
        super.describe(j);
        if (!items.isEmpty()) {
            j.add("items=" + items);
        }
    }
}
