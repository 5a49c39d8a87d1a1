// Stand-in server part (no registry serves Bukkit here): an open view with the game's raw slots, clicks and drags.
package standin.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots: the top inventory's slots first. Below a normal top come the player's storage 9-35, then the hotbar 0-8.
 * The player's own (CRAFTING) view: 0 result, 1-4 grid, 5-8 armour (helmet first), 9-35 storage, 36-44 hotbar, 45 off hand.
 */
public final class StandInView implements InventoryView {
    private final StandInPlayer player;
    private final Inventory top;
    private ItemStack cursor;

    StandInView(StandInPlayer player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    private boolean crafting() {
        return top.getType() == InventoryType.CRAFTING;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public StandInPlayerInventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public StandInPlayer getPlayer() {
        return player;
    }

    @Override
    public ItemStack getCursor() {
        return cursor;
    }

    @Override
    public void setCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() < 1 ? null : item.clone();
    }

    /** Number of raw slots. */
    public int countSlots() {
        return top.getSize() + (crafting() ? 41 : 36);
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        // Any raw slot outside 0 to countSlots()-1 gives null here, while Bukkit gives null only
        // for OUTSIDE and -1 and throws for other slots out of range.
        return rawSlot < 0 || rawSlot >= countSlots() ? null : rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        int size = top.getSize();
        if (rawSlot < size) {
            return rawSlot;
        }
        if (crafting()) {
            return rawSlot < 9 ? 44 - rawSlot : rawSlot < 36 ? rawSlot : rawSlot < 45 ? rawSlot - 36 : 40;
        }
        int below = rawSlot - size;
        return below < 27 ? below + 9 : below - 27;
    }

    public SlotType getSlotType(int rawSlot) {
        if (crafting()) {
            return rawSlot == 0 ? SlotType.RESULT : rawSlot < 5 ? SlotType.CRAFTING : rawSlot < 9 ? SlotType.ARMOR
                    : rawSlot < 36 ? SlotType.CONTAINER : SlotType.QUICKBAR;
        }
        // Every top slot of a non-CRAFTING view counts as CONTAINER here, so a workbench or
        // furnace result slot is not RESULT as it is in Bukkit, and a negative slot never gives
        // OUTSIDE.
        return rawSlot - top.getSize() >= 27 ? SlotType.QUICKBAR : SlotType.CONTAINER;
    }

    @Override
    public ItemStack getItem(int slot) {
        return getInventory(slot).getItem(convertSlot(slot));
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        getInventory(slot).setItem(convertSlot(slot), item);
    }

    /** What the click would do now. */
    InventoryAction action(int raw, ClickType click) {
        ItemStack slot = getItem(raw);
        // Every click but LEFT, SHIFT_LEFT and DOUBLE_CLICK is treated as a right click here, so
        // SHIFT_RIGHT, number keys and drop keys do not give MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP
        // or a DROP action as they do in the game.
        boolean left = click == ClickType.LEFT;
        if (click == ClickType.SHIFT_LEFT) {
            return slot == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        }
        if (click == ClickType.DOUBLE_CLICK) {
            return cursor == null ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
        }
        if (getSlotType(raw) == SlotType.RESULT) {
            // A cursor holding a similar item with room still gets NOTHING here, where the game
            // adds the result to the cursor.
            return slot != null && cursor == null ? InventoryAction.PICKUP_ALL : InventoryAction.NOTHING;
        }
        if (slot == null) {
            return cursor == null ? InventoryAction.NOTHING : left ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
        }
        if (cursor == null) {
            return left ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
        }
        if (!slot.isSimilar(cursor)) {
            return InventoryAction.SWAP_WITH_CURSOR;
        }
        int room = slot.getMaxStackSize() - slot.getAmount();
        return room <= 0 ? InventoryAction.NOTHING : !left ? InventoryAction.PLACE_ONE
                : cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
    }

    /** Carries the click out on the current contents, as the game does after an uncancelled click event. */
    void apply(int raw, ClickType click) {
        ItemStack slot = getItem(raw);
        switch (action(raw, click)) {
            case PICKUP_ALL -> {
                // Taking from the result slot only moves that stack, and no grid ingredients are
                // used up as they are when crafting in the game.
                cursor = slot.clone();
                setItem(raw, null);
            }
            case PICKUP_HALF -> {
                int half = (slot.getAmount() + 1) / 2;
                cursor = withAmount(slot, half);
                setItem(raw, withAmount(slot, slot.getAmount() - half));
            }
            case PLACE_ALL -> {
                setItem(raw, withAmount(cursor, cursor.getAmount() + (slot == null ? 0 : slot.getAmount())));
                cursor = null;
            }
            case PLACE_SOME -> {
                int room = slot.getMaxStackSize() - slot.getAmount();
                setItem(raw, withAmount(slot, slot.getMaxStackSize()));
                cursor = withAmount(cursor, cursor.getAmount() - room);
            }
            case PLACE_ONE -> {
                setItem(raw, withAmount(cursor, 1 + (slot == null ? 0 : slot.getAmount())));
                cursor = withAmount(cursor, cursor.getAmount() - 1);
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack held = cursor;
                cursor = slot.clone();
                setItem(raw, held);
            }
            case MOVE_TO_OTHER_INVENTORY -> setItem(raw, moveInto(slot.clone(), quickMoveTargets(raw)));
            case COLLECT_TO_CURSOR -> collect();
            case NOTHING -> {
            }
        }
    }

    /** A copy with that amount, or null for none. */
    private static ItemStack withAmount(ItemStack stack, int amount) {
        if (amount < 1) {
            return null;
        }
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }

    /** Where a shift-click sends the stack, in the game's order. */
    private int[] quickMoveTargets(int raw) {
        int size = top.getSize();
        if (crafting()) {
            // Nothing is sent to the armour slots here, unlike the game, which first puts armour
            // shift-clicked from storage or the hotbar into an empty armour slot.
            return raw == 0 ? span(44, 9) : raw >= 9 && raw < 36 ? span(36, 44) : raw >= 36 && raw < 45 ? span(9, 35) : span(9, 44);
        }
        return raw < size ? span(size + 35, size) : span(0, size - 1);
    }

    /** first..last inclusive, counting down when last is smaller. */
    private static int[] span(int first, int last) {
        int step = last >= first ? 1 : -1;
        return IntStream.rangeClosed(0, Math.abs(last - first)).map(i -> first + i * step).toArray();
    }

    /** Tops up similar stacks, then fills empty slots; returns the rest or null. */
    private ItemStack moveInto(ItemStack stack, int[] targets) {
        for (int raw : targets) {
            ItemStack there = getItem(raw);
            if (there != null && there.isSimilar(stack) && there.getAmount() < there.getMaxStackSize()) {
                int moved = Math.min(there.getMaxStackSize() - there.getAmount(), stack.getAmount());
                setItem(raw, withAmount(there, there.getAmount() + moved));
                stack = withAmount(stack, stack.getAmount() - moved);
                if (stack == null) {
                    return null;
                }
            }
        }
        for (int raw : targets) {
            if (getItem(raw) == null) {
                setItem(raw, stack);
                return null;
            }
        }
        return stack;
    }

    /** Double click: pulls similar items into the cursor, partial stacks first. */
    private void collect() {
        for (int pass = 0; pass < 2; pass++) {
            for (int raw = 0; raw < countSlots() && cursor.getAmount() < cursor.getMaxStackSize(); raw++) {
                ItemStack there = getItem(raw);
                if (getSlotType(raw) == SlotType.RESULT || there == null || !there.isSimilar(cursor)
                        || pass == 0 && there.getAmount() >= there.getMaxStackSize()) {
                    continue;
                }
                int moved = Math.min(cursor.getMaxStackSize() - cursor.getAmount(), there.getAmount());
                cursor.setAmount(cursor.getAmount() + moved);
                setItem(raw, withAmount(there, there.getAmount() - moved));
            }
        }
    }

    /** The event for a left-drag over these raw slots (those that can take the cursor), or null without a cursor. */
    InventoryDragEvent drag(Set<Integer> rawSlots) {
        if (cursor == null) {
            return null;
        }
        Map<Integer, ItemStack> placed = new LinkedHashMap<>();
        Set<Integer> usable = new TreeSet<>();
        for (int raw : rawSlots) {
            ItemStack there = getItem(raw);
            if (getSlotType(raw) != SlotType.RESULT && (there == null || there.isSimilar(cursor))) {
                usable.add(raw);
            }
        }
        int each = usable.isEmpty() ? 0 : cursor.getAmount() / usable.size();
        int used = 0;
        for (int raw : usable) {
            ItemStack there = getItem(raw);
            int had = there == null ? 0 : there.getAmount();
            int now = Math.min(cursor.getMaxStackSize(), had + each);
            if (now > had) {
                placed.put(raw, withAmount(cursor, now));
                used += now - had;
            }
        }
        return new InventoryDragEvent(this, withAmount(cursor, cursor.getAmount() - used), cursor.clone(), placed);
    }
}
