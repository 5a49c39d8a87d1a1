/*
 * Shows, page by page, every material one player has sold, with the amount, the earnings, the
 * current price and the category. The subject whose history is shown can be a different player
 * from the viewer, who gets the sounds and menus. data() reads the store on every call, so the
 * title, placeholders and entries reflect the store at that moment, while the page is clamped once
 * in the constructor. Page turns open a new HistoryMenu for the same subject, and the refresh
 * action redraws this one.
 */
package net.beltaza.sell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.sell.lib.economy.EconomyHook;
import net.beltaza.sell.lib.gui.Menu;
import net.beltaza.sell.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Everything a player has sold.
 */
public final class HistoryMenu extends Menu {
    private final SellPlugin plugin;
    private final MenuAssets assets;
    private final int page;
    private final UUID subject;

    public HistoryMenu(Player viewer, SellPlugin plugin, int page) {
        // Shows the viewer's own history.
        this(viewer, plugin, page, viewer.getUniqueId());
    }

    /**
     * The history of the player with the given id, shown to {@code viewer}.
     */
    public HistoryMenu(Player viewer, SellPlugin plugin, int page, UUID subject) {
        super(viewer);
        this.plugin = plugin;
        this.assets = plugin.historyMenuAssets();
        this.subject = subject;
        // Clamped against the subject's history size. An empty history gives one page, so page 0.
        this.page = assets.clampPage(page, data().historyView().size());
    }

    /**
     * Looked up on every use rather than cached.
     */
    private SellData data() {
        return plugin.store().get(subject);
    }

    @Override
    protected String title() {
        return Text.apply(assets.config().title(), placeholders());
    }

    @Override
    protected int rows() {
        return assets.config().rows();
    }

    /**
     * total is the number of materials in the history view, and total_items comes from
     * totalItemsSold.
     */
    private Map<String, String> placeholders() {
        SellData data = data();
        Map<String, String> values = new HashMap<>();
        values.put("page", String.valueOf(page + 1));
        values.put("max_page", String.valueOf(assets.pageCount(data.historyView().size())));
        values.put("total", String.valueOf(data.historyView().size()));
        values.put("total_items", String.valueOf(data.totalItemsSold()));
        values.put("total_earned", EconomyHook.format(data.totalEarned()));
        return values;
    }

    @Override
    protected void draw() {
        SellData data = data();
        assets.config().render(getInventory(), placeholders(), assets.contentSymbol());
        assets.config().paging(getInventory(), page, assets.pageCount(data.historyView().size()));

        // Materials appear in this list's order, perPage at a time.
        List<Material> view = data.historyView();
        List<Integer> slots = assets.contentSlots();
        int first = page * assets.perPage();
        for (int i = 0; i < slots.size(); i++) {
            int index = first + i;
            if (index >= view.size()) {
                getInventory().setItem(slots.get(i), null);
                continue;
            }
            Material item = view.get(index);
            SellData.Entry entry = data.history(item);
            if (entry == null) {
                // A material in the view with no history entry leaves its slot empty instead of
                // failing.
                getInventory().setItem(slots.get(i), null);
                continue;
            }
            // A material outside every category shows a blank name and the colour "&7".
            SellCategory category = plugin.prices().categoryOf(item);
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("earned", EconomyHook.format(entry.earned()));
            placeholders.put("amount", String.valueOf(entry.amount()));
            // This is today's price from the price list, not a value stored with the entry, unlike
            // earned.
            placeholders.put("price", SellService.formatPrice(plugin.prices().price(item)));
            placeholders.put("category", category == null ? "" : category.displayName());
            placeholders.put("category_color", category == null ? "&7" : category.colour());
            placeholders.put("color", category == null ? "&7" : category.colour());
            // The stack size shows the amount sold, capped at one full stack.
            int shown = (int) Math.min(entry.amount(), item.getMaxStackSize());
            getInventory().setItem(slots.get(i), assets.entry().build(item, shown, placeholders));
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        String action = assets.config().actionAt(event.getSlot());
        if (action == null) {
            return;
        }
        switch (action) {
            case "previous" -> turn(page - 1);
            case "next" -> turn(page + 1);
            case "refresh" -> {
                plugin.sound("click").play(viewer);
                refresh();
            }
            default -> {
            }
        }
    }

    private void turn(int newPage) {
        // Clamping against the current history size makes a turn past either end resolve to the
        // same page, which does nothing.
        int clamped = assets.clampPage(newPage, data().historyView().size());
        if (clamped == page) {
            return;
        }
        plugin.sound("click").play(viewer);
        new HistoryMenu(viewer, plugin, clamped, subject).open();
    }
}
