/*
 * Chest menu in which a player puts items into configured sell slots; whatever is in them is sold
 * once, when the inventory closes. The constructor turns the configured content slots into a slot
 * lookup table. draw renders the layout, places one icon per category on the category-symbol slots
 * and remembers which slot shows which category. Clicks are not cancelled by default; onClick
 * locks every non-sell slot of the menu, opens the ProgressMenu for a clicked category and
 * replaces shift-clicks from the player inventory with insert. onClose empties the sell slots,
 * passes their stacks to the sell service and reports the outcome.
 */
package net.beltaza.sell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.sell.lib.economy.EconomyHook;
import net.beltaza.sell.lib.gui.Menu;
import net.beltaza.sell.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Verkaufs-Menü ({@code /sell}): verkauft den Inhalt des Verkaufsbereichs beim
 * Schließen. Gegenstände können auch per Shift-Klick eingelegt werden.
 */
public final class SellMenu extends Menu {

    private final SellPlugin plugin;
    private final MenuAssets assets;
    /**
     * Indexed by slot number. Configured slots outside 0 to rows times 9 minus 1 are ignored here.
     */
    private final boolean[] sellSlot;
    /**
     * Maps a menu slot to the id of the category drawn there; zeichneKategorien fills it and
     * onClick reads it.
     */
    private final Map<Integer, String> kategorieAn = new HashMap<>();
    private final ItemTemplate kategorieVorlage;
    /**
     * Makes sure the contents are handled only once, even if onClose runs again.
     */
    private boolean settled;

    public SellMenu(Player viewer, SellPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.assets = plugin.sellMenuAssets();
        this.kategorieVorlage = assets.template("category");
        // Six rows give a 54-entry table, matching the chest size.
        sellSlot = new boolean[assets.config().rows() * 9];
        for (int slot : assets.contentSlots()) {
            if (slot >= 0 && slot < sellSlot.length) sellSlot[slot] = true;
        }
    }

    @Override
    protected String title() {
        // The total placeholder is the number of priced items.
        return Text.apply(assets.config().title(),
                Map.of("total", String.valueOf(plugin.prices().size())));
    }

    @Override
    protected int rows() {
        return assets.config().rows();
    }

    /**
     * Klicks werden nicht grundsätzlich abgebrochen, damit der Verkaufsbereich
     * frei befüllt werden kann.
     */
    @Override
    public boolean cancelByDefault() {
        return false;
    }

    @Override
    protected void draw() {
        assets.config().render(getInventory(), Map.of(), assets.contentSymbol());
        zeichneKategorien();
    }

    /**
     * Legt die Kategorien der Reihe nach auf die Slots des Kategorie-Symbols;
     * überzählige Kategorien werden nicht angezeigt.
     */
    private void zeichneKategorien() {
        // Only the first character of the configured symbol is used, and an empty value means no
        // category icons are drawn.
        String symbol = assets.yaml().getString("menu.category-symbol", "c");
        if (symbol == null || symbol.isEmpty()) return;
        List<Integer> slots = assets.config().layout().slotsOf(symbol.charAt(0));
        if (slots.isEmpty()) return;
        SellData data = plugin.store().get(viewer.getUniqueId());
        // Cleared before each redraw, so slots from an earlier draw do not keep pointing at
        // categories.
        kategorieAn.clear();
        int next = 0;
        for (SellCategory category : plugin.prices().allCategories()) {
            // Categories are placed in order until the slots run out; five categories with three
            // slots show only the first three.
            if (next >= slots.size()) break;
            int slot = slots.get(next++);
            kategorieAn.put(slot, category.id());
            getInventory().setItem(slot,
                    kategorieVorlage.build(category.icon(),
                            plugin.service().categoryPlaceholders(data, category)));
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // A double-click collect is cancelled outright, because it gathers matching items from
        // both inventories, category icons included.
        if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }

        Inventory clicked = event.getClickedInventory();
        if (clicked == null) return;

        if (clicked.equals(getInventory())) {
            // Kategoriefelder bleiben gesperrt (feste Menü-Gegenstände); nur der Verkaufsbereich darf Ware enthalten.
            if (!isSellSlot(event.getSlot())) {
                event.setCancelled(true);
                String target = kategorieAn.get(event.getSlot());
                if (target != null) {
                    plugin.sound("click").play(viewer);
                    new ProgressMenu(viewer, plugin, target).open();
                }
            }
            return;
        }

        // Plain clicks in the player's own inventory are left to vanilla handling.
        if (!event.isShiftClick()) return;   // normale Klicks im eigenen Inventar bleiben erlaubt
        // The vanilla shift-move is cancelled and replaced by insert, which only ever targets sell
        // slots.
        event.setCancelled(true);

        ItemStack moved = event.getCurrentItem();
        if (moved == null || moved.getType().isAir()) return;
        // insert works on a clone, and whatever it could not place goes back into the clicked
        // slot. For example, 64 items with room for 40 leave 24 behind, and null empties the slot.
        event.setCurrentItem(insert(moved.clone()));
        // The client resync goes through spaeter and is skipped if the viewer has gone offline.
        spaeter(() -> { if (viewer.isOnline()) viewer.updateInventory(); });
    }

    private boolean isSellSlot(int slot) {
        return slot >= 0 && slot < sellSlot.length && sellSlot[slot];
    }

    /**
     * Uses two passes: first it tops up similar stacks, then it fills empty sell slots. For
     * example, 70 items against one similar stack of 50 add 14 to reach 64, and the remaining 56
     * go into the first empty slot. Returns null when everything fits, otherwise the leftover
     * stack.
     */
    private ItemStack insert(ItemStack item) {
        Inventory top = getInventory();
        for (int slot : assets.contentSlots()) {
            if (item.getAmount() <= 0) return null;
            ItemStack target = top.getItem(slot);
            // isSimilar ignores the amount, so only stacks of the same kind and meta are merged.
            if (target == null || target.getType().isAir() || !target.isSimilar(item)) continue;
            int space = target.getMaxStackSize() - target.getAmount();
            if (space <= 0) continue;
            int move = Math.min(space, item.getAmount());
            target.setAmount(target.getAmount() + move);
            top.setItem(slot, target);
            item.setAmount(item.getAmount() - move);
        }
        for (int slot : assets.contentSlots()) {
            if (item.getAmount() <= 0) return null;
            ItemStack target = top.getItem(slot);
            if (target != null && !target.getType().isAir()) continue;
            // An empty slot receives at most one full stack of the item.
            int move = Math.min(item.getMaxStackSize(), item.getAmount());
            ItemStack placed = item.clone();
            placed.setAmount(move);
            top.setItem(slot, placed);
            item.setAmount(item.getAmount() - move);
        }
        return item.getAmount() <= 0 ? null : item;
    }

    @Override
    protected void onClose(InventoryCloseEvent event) {
        if (settled) return;
        // The flag is set before the sale, so a second close cannot sell the contents again.
        settled = true;

        List<ItemStack> stacks = new ArrayList<>();
        for (int slot : assets.contentSlots()) {
            ItemStack item = getInventory().getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            stacks.add(item);
            // Each slot is emptied as its stack is collected, so the menu no longer holds what is
            // handed to sell.
            getInventory().setItem(slot, null);
        }
        // Closing with nothing in the sell slots sends no message and no sound.
        if (stacks.isEmpty()) return;

        SellService.Result result = plugin.service().sell(viewer, stacks);
        if (result.wasRefused()) {
            plugin.send(viewer, "economy-refused", Map.of("reason", result.refused()));
            plugin.sound("rejected").play(viewer);
            return;
        }
        if (result.noEconomy()) {
            plugin.send(viewer, "no-economy");
            plugin.sound("rejected").play(viewer);
            return;
        }
        if (result.itemsSold() > 0) {
            plugin.send(viewer, "sold", Map.of("items", String.valueOf(result.itemsSold()),
                    "price", EconomyHook.format(result.earned())));
            plugin.sound("sold").play(viewer);
            if (result.itemsRejected() > 0) {
                plugin.send(viewer, "partly-rejected", Map.of("items", String.valueOf(result.itemsRejected())));
            }
            if (result.itemsOverCap() > 0) {
                plugin.send(viewer, "cap-reached", Map.of("items", String.valueOf(result.itemsOverCap()),
                        "stacks", String.valueOf(plugin.service().maxStacks())));
            }
        } else {
            // Gefüllte Behälter werden gesondert gemeldet.
            if (plugin.service().refusesFilledContainers()
                    && stacks.stream().anyMatch(SellService::istGefuellterBehaelter)) {
                plugin.send(viewer, "container-not-empty");
            } else {
                plugin.send(viewer, "nothing-sold");
            }
            plugin.sound("rejected").play(viewer);
        }
    }
}
