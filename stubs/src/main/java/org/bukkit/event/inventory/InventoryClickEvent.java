// Stand-in for Bukkit's InventoryClickEvent (no registry serves Bukkit here): a click on a raw slot of the open view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.click = click;
        this.action = action;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        return transaction.convertSlot(rawSlot);
    }

    public Inventory getClickedInventory() {
        return transaction.getInventory(rawSlot);
    }

    public ItemStack getCurrentItem() {
        return transaction.getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack item) {
        transaction.setItem(rawSlot, item);
    }

    public ItemStack getCursor() {
        return transaction.getCursor();
    }

    public void setCursor(ItemStack item) {
        transaction.setCursor(item);
    }

    public InventoryAction getAction() {
        return action;
    }

    /**
     * Bukkit's asks the ClickType, so SHIFT_RIGHT counts as well; this stub has no SHIFT_RIGHT, so
     * only SHIFT_LEFT counts.
     */
    public boolean isShiftClick() {
        return click == ClickType.SHIFT_LEFT;
    }
}
