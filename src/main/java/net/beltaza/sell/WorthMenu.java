/*
 * Shows the price list as a read-only menu that holds one fixed page; paging and sorting never
 * redraw in place but build a new WorthMenu and open it. The entry list is fetched again from the
 * price table on each call, ordered by the sort mode stored in the viewer's data. Drawing lays out
 * the configured frame and paging items, then fills the content slots from this page's slice of
 * the list.
 */
package net.beltaza.sell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.sell.lib.gui.Menu;
import net.beltaza.sell.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * The price list, browsable page by page and sorted by the player's chosen
 * sort mode.
 *
 * <p>Read-only: it shows prices and multipliers and sells nothing.</p>
 */
public final class WorthMenu extends Menu {

    private final SellPlugin plugin;
    private final MenuAssets assets;
    private final int page;

    public WorthMenu(Player player, SellPlugin plugin, int page) {
        super(player);
        this.plugin = plugin;
        this.assets = plugin.worthMenuAssets();
        // The requested page goes through clampPage with the current entry count, and draw and the
        // page tokens use only that result.
        this.page = assets.clampPage(page, entries().size());
    }

    private List<Material> entries() {
        return plugin.prices().view(sortMode());
    }

    private SortMode sortMode() {
        // The stored data is read on every call, with the plugin default passed in, so a sort
        // change shows as soon as a new menu is built.
        return plugin.store().get(viewer.getUniqueId()).sortMode(plugin.defaultSort());
    }

    @Override
    protected String title() {
        return Text.apply(assets.config().title(), placeholders());
    }

    @Override
    protected int rows() {
        return assets.config().rows();
    }

    /** The menu-wide tokens: paging, total and one line per sort mode. */
    private Map<String, String> placeholders() {
        List<Material> entries = entries();
        Map<String, String> vars = new HashMap<>();
        // The page is zero-based inside the menu; page 0 is shown as 1.
        vars.put("page", String.valueOf(page + 1));
        vars.put("max_page", String.valueOf(assets.pageCount(entries.size())));
        // total counts every priced material, while max_page is worked out from the size of the
        // sorted view.
        vars.put("total", String.valueOf(plugin.prices().size()));

        SortMode active = sortMode();
        for (SortMode sort : SortMode.values()) {
            // Each sort mode gets its own token, such as sort_<key>, and only the active one is
            // flagged to sortLine.
            vars.put("sort_" + sort.key(), plugin.sortLine(sort, sort == active));
        }
        return vars;
    }

    @Override
    protected void draw() {
        assets.config().render(getInventory(), placeholders(), assets.contentSymbol());
        assets.config().paging(getInventory(), page, assets.pageCount(entries().size()));

        SellData me = plugin.store().get(viewer.getUniqueId());
        List<Material> entries = entries();
        List<Integer> slots = assets.contentSlots();
        // With perPage 28 on page 2, start is 56, so slot i shows entry 56 + i.
        int start = page * assets.perPage();

        for (int i = 0; i < slots.size(); i++) {
            int index = start + i;
            if (index >= entries.size()) {
                // Slots past the end are cleared, so a short last page leaves no stale items from
                // the frame.
                getInventory().setItem(slots.get(i), null);
                continue;
            }
            Material material = entries.get(index);
            getInventory().setItem(slots.get(i), assets.entry().build(material, entryValues(me, material)));
        }
    }

    private Map<String, String> entryValues(SellData me, Material material) {
        double base = plugin.prices().price(material);
        SellCategory category = plugin.prices().categoryOf(material);
        // A material with no category keeps multiplier 1.0, so your_price equals price; a base of
        // 10 with 1.5 gives 15.
        double multiplier = category == null ? 1.0 : plugin.service().multiplier(me, category.id());

        Map<String, String> vars = new HashMap<>();
        vars.put("price", SellService.formatPrice(base));
        vars.put("your_price", SellService.formatPrice(base * multiplier));
        vars.put("multiplier", SellService.formatMultiplier(multiplier));
        vars.put("category", category == null ? "" : category.displayName());

        // Uncategorised entries fall back to &7, and the colour is published under both token
        // names.
        String colour = category == null ? "&7" : category.colour();
        vars.put("category_color", colour);
        vars.put("color", colour);
        return vars;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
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
            case "sort" -> {
                SellData me = plugin.store().get(viewer.getUniqueId());
                // The next mode is saved before the reopen, so the new menu's sortMode() reads it.
                me.setSortMode(me.sortMode(plugin.defaultSort()).next());
                plugin.sound("click").play(viewer);
                // Reopen on the first page under the new sort.
                new WorthMenu(viewer, plugin, 0).open();
            }
            default -> {}
        }
    }

    private void turn(int target) {
        int clamped = assets.clampPage(target, entries().size());
        // When clamping leaves the page as it is, for example next on the last page, nothing plays
        // and nothing reopens.
        if (clamped == page) {
            return;
        }
        plugin.sound("click").play(viewer);
        new WorthMenu(viewer, plugin, clamped).open();
    }
}
