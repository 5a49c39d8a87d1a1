/*
 * Identifies a menu by the top inventory's holder being a Menu and forwards the event to that
 * instance; inventories held by anything else pass through untouched. Clicks are cancelled before
 * the menu's own handler when the menu asks for it, drags touching menu slots are cancelled, and
 * closes are passed on.
 */
package net.beltaza.sell.lib.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Hands clicks, drags and closes to the {@link Menu} that is open.
 */
public final class MenuListener implements Listener {

    /**
     * @param plugin the plugin registering it. Menus are told apart by their holder, so nothing
     *               here needs it.
     */
    public MenuListener(Plugin plugin) {
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onClick(InventoryClickEvent event) {
        // The top inventory is checked, not the clicked one, so clicks in the player's own
        // inventory below an open menu reach the menu too.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) {
            return;
        }
        // Cancelled before the menu sees it, so a menu that throws still protects its items.
        if (menu.cancelByDefault()) {
            event.setCancelled(true);
        }
        menu.onClick(event);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Menu menu) || !menu.cancelByDefault()) {
            return;
        }
        // Raw slots below the top's size are the menu's; a drag only in the player's own
        // inventory is left alone.
        for (int slot : event.getRawSlots()) {
            // With a 27-slot menu, raw slots 0 to 26 are the menu's and 27 upwards the player's; a
            // single menu slot in the drag cancels the whole drag.
            if (slot < top.getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onClose(InventoryCloseEvent event) {
        // Goes by the closed inventory's holder, and runs whether or not the menu cancels its
        // clicks.
        if (event.getInventory().getHolder() instanceof Menu menu) {
            menu.onClose(event);
        }
    }
}
