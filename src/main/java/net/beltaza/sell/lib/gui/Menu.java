/*
 * Base for chest menus shown to one player. open() builds a fresh inventory that has the menu
 * itself as holder, lets the subclass draw into it and shows it; refresh() later redraws that same
 * inventory. Because the holder is the Menu, listeners recognise menu inventories by holder type
 * and route clicks and closes back to this instance. When enabled, PlaceholderAPI runs over the
 * title before the inventory is created and over item text after each draw. Scheduling and
 * ownership checks use the plugin whose classes provided the subclass.
 */
package net.beltaza.sell.lib.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import net.beltaza.sell.lib.SKLookup;
import net.beltaza.sell.lib.platform.Scheduler;
import net.beltaza.sell.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A chest menu for one player. Subclasses say what it is called, how big it is and what is in
 * it; {@link MenuListener} hands them their clicks.
 *
 * <p>With {@code menus.placeholderapi} on in config.yml and PlaceholderAPI installed, the title
 * and every item name and lore line with a percent sign go through PlaceholderAPI for the
 * viewer, once the menu's own placeholders are filled.</p>
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    /**
     * Set by open() and null before that, which refresh() and clickedTopInventory() both check
     * for.
     */
    private Inventory inventory;
    /** Read from config.yml on each open. */
    private boolean papi;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    /** The title, placeholders filled but colour codes still in {@code &} form. */
    protected abstract String title();

    protected abstract int rows();

    /** Fills the inventory; called on open and on every refresh. */
    protected abstract void draw();

    /**
     * Empty by default. MenuListener calls it after cancelling the event whenever
     * cancelByDefault() is true.
     */
    protected void onClick(InventoryClickEvent event) {
    }

    protected void onClose(InventoryCloseEvent event) {
    }

    /** Whether every click and drag into this menu is cancelled before {@link #onClick}. */
    public boolean cancelByDefault() {
        // A subclass returning false gets its clicks uncancelled and its drags unblocked, so it
        // must guard its own items.
        return true;
    }

    /** Null until the menu has been opened. */
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Builds a fresh inventory, draws it and shows it to the viewer. */
    public void open() {
        // Opening closes the old menu anyway; closing it first lets its close (a sale) show here.
        if (viewer.getOpenInventory().getTopInventory().getHolder() instanceof Menu) {
            viewer.closeInventory();
        }
        // Re-read on every open, so a change to the toggle takes effect on the next open;
        // refresh() keeps the value from the last open.
        papi = papiAn();
        String title = title();
        if (papi) {
            title = Papi.apply(viewer, title);
        }
        // Bukkit allows one to six rows.
        int size = Math.max(1, Math.min(6, rows())) * 9;
        // The menu is its own holder, which is what MenuListener and Menus.closeAll look for.
        // PlaceholderAPI has already run on the title before Text.chat turns its & codes into
        // colour codes.
        inventory = Bukkit.createInventory(this, size, Text.chat(title));
        draw();
        // Must follow draw(), because it rewrites the items draw() has just placed.
        fremdePlatzhalter();
        viewer.openInventory(inventory);
    }

    /** Draws again into the open inventory. */
    public void refresh() {
        // A menu that was never opened has nothing to redraw into.
        if (inventory == null) {
            return;
        }
        draw();
        fremdePlatzhalter();
    }

    /** Whether the click landed in this menu rather than in the player's own inventory. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        // A click outside any inventory has no clicked inventory, and it then counts as not in the
        // menu.
        return inventory != null && inventory.equals(event.getClickedInventory());
    }

    /** Runs the task on the viewer's next tick - after the current event is done. */
    protected void spaeter(Runnable task) {
        // Goes through Scheduler.atEntity, so on Folia the task runs on the thread that owns the
        // viewer.
        Scheduler.atEntity(JavaPlugin.getProvidingPlugin(getClass()), viewer, task);
    }

    /** Whether the given plugin's classes made this menu. */
    public boolean isOwnedBy(Plugin plugin) {
        try {
            // Either exception from getProvidingPlugin is answered as not owned rather than passed
            // on.
            return JavaPlugin.getProvidingPlugin(getClass()) == plugin;
        } catch (IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }

    /** The toggle in the plugin's config.yml (on when absent), and PlaceholderAPI installed. */
    private boolean papiAn() {
        if (SKLookup.find("PlaceholderAPI") == null) {
            return false;
        }
        Plugin plugin;
        try {
            plugin = JavaPlugin.getProvidingPlugin(getClass());
        } catch (IllegalArgumentException | IllegalStateException e) {
            return false;
        }
        File toggle = new File(plugin.getDataFolder(), "config.yml");
        // A missing config.yml means on. An existing file is parsed afresh on each call, with the
        // key defaulting to true.
        return !toggle.isFile()
                || YamlConfiguration.loadConfiguration(toggle).getBoolean("menus.placeholderapi", true);
    }

    /** Hands every name and lore line that holds a percent sign to PlaceholderAPI. */
    private void fremdePlatzhalter() {
        if (!papi) {
            return;
        }
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            // Slots without meta are skipped, and so is any name or lore line without a percent
            // sign.
            if (item == null || !item.hasItemMeta()) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            boolean geaendert = false;
            if (meta.hasDisplayName() && meta.getDisplayName().indexOf('%') >= 0) {
                meta.setDisplayName(Papi.apply(viewer, meta.getDisplayName()));
                geaendert = true;
            }
            if (meta.hasLore()) {
                // Copied into a new list so single lines can be replaced, then handed back through
                // setLore.
                List<String> lore = new ArrayList<>(meta.getLore());
                for (int i = 0; i < lore.size(); i++) {
                    if (lore.get(i).indexOf('%') >= 0) {
                        lore.set(i, Papi.apply(viewer, lore.get(i)));
                        geaendert = true;
                    }
                }
                if (geaendert) {
                    meta.setLore(lore);
                }
            }
            if (geaendert) {
                // getItemMeta hands out a copy, so the changes land only once the meta is set on
                // the stack and the stack is set back into the slot.
                item.setItemMeta(meta);
                inventory.setItem(slot, item);
            }
        }
    }

    /** The only place that names PlaceholderAPI, so Menu loads without it. */
    private static final class Papi {
        static String apply(OfflinePlayer player, String text) {
            // Placeholders are resolved against the viewer, passed in as an OfflinePlayer.
            return PlaceholderAPI.setPlaceholders(player, text);
        }
    }
}
