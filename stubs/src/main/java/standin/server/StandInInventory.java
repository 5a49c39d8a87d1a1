// Stand-in server part (no registry serves Bukkit here): an inventory of slots; getItem hands out the live stack as Bukkit's mirror does.
package standin.server;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    final ItemStack[] slots;

    public StandInInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    /** The title it was made with (the console shows it). */
    public String title() {
        return title;
    }

    /** How many leading slots addItem fills. */
    int storageSize() {
        return slots.length;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() < 1 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null entry is skipped here, where Bukkit's addItem throws
            // IllegalArgumentException.
            if (items[i] == null || items[i].getType().isAir()) {
                continue;
            }
            ItemStack rest = items[i].clone();
            for (int slot = 0; slot < storageSize() && rest.getAmount() > 0; slot++) {
                ItemStack there = slots[slot];
                if (there != null && there.isSimilar(rest)) {
                    int moved = Math.max(0, Math.min(there.getMaxStackSize() - there.getAmount(), rest.getAmount()));
                    there.setAmount(there.getAmount() + moved);
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
            for (int slot = 0; slot < storageSize() && rest.getAmount() > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = rest.clone();
                    // Only the item's own limit caps a stack here; Bukkit's addItem also caps at
                    // the inventory's getMaxStackSize.
                    placed.setAmount(Math.min(rest.getMaxStackSize(), rest.getAmount()));
                    slots[slot] = placed;
                    rest.setAmount(rest.getAmount() - placed.getAmount());
                }
            }
            if (rest.getAmount() > 0) {
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Whether addItem would take at least one of the stack. */
    boolean canTake(ItemStack item) {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (slots[slot] == null || slots[slot].isSimilar(item) && slots[slot].getAmount() < slots[slot].getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public boolean isEmpty() {
        return Arrays.stream(slots).allMatch(slot -> slot == null);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(slots, storageSize());
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
