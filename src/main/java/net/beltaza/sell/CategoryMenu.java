/*
 * Shows one price category's materials page by page, each with its base price, the viewer's
 * multiplier for that category and the multiplied price. The category is looked up again by id in
 * title, draw and every click, so if it disappears while the menu is open, only the layout is
 * drawn and the next top-inventory click closes the menu. The page is clamped once in the
 * constructor and never changes. Turning a page opens a new CategoryMenu, and back opens the
 * ProgressMenu for the same category.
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
 * The items of one category, with prices.
 */
public final class CategoryMenu extends Menu {
    private final SellPlugin plugin;
    private final MenuAssets assets;
    private final ItemTemplate info;
    /**
     * Defaults to true when the key is absent from the menu file.
     */
    private final boolean infoUsesCategoryIcon;
    private final String categoryId;
    private final int page;

    public CategoryMenu(Player viewer, SellPlugin plugin, String categoryId, int page) {
        super(viewer);
        this.plugin = plugin;
        this.assets = plugin.categoryMenuAssets();
        this.info = assets.template("items.info");
        this.infoUsesCategoryIcon = assets.yaml().getBoolean("items.info.use-category-icon", true);
        this.categoryId = categoryId;
        SellCategory category = plugin.prices().category(categoryId);
        // Held in the range 0 to pageCount-1. For example, with 45 items and 28 content slots
        // there are ceil(45/28) = 2 pages, so page 5 becomes 1. A missing category counts as 0
        // items and gives page 0.
        this.page = assets.clampPage(page, category == null ? 0 : category.items().size());
    }

    /**
     * Looked up fresh on each call, and null once the id is no longer in the price list.
     */
    private SellCategory category() {
        return plugin.prices().category(categoryId);
    }

    @Override
    protected String title() {
        SellCategory category = category();
        Map<String, String> placeholders = new HashMap<>();
        // Without a category, the title falls back to the raw id and the colour "&7".
        placeholders.put("category", category == null ? categoryId : category.displayName());
        placeholders.put("color", category == null ? "&7" : category.colour());
        // The page is stored zero-based and shown one-based.
        placeholders.put("page", String.valueOf(page + 1));
        placeholders.put("max_page",
                String.valueOf(assets.pageCount(category == null ? 0 : category.items().size())));
        return Text.apply(assets.config().title(), placeholders);
    }

    @Override
    protected int rows() {
        return assets.config().rows();
    }

    @Override
    protected void draw() {
        SellCategory category = category();
        SellData data = plugin.store().get(viewer.getUniqueId());
        int pages = assets.pageCount(category == null ? 0 : category.items().size());

        // Page keys are added to the returned map below, so it has to accept put.
        Map<String, String> values = category == null
                ? plugin.service().categoryPlaceholders(data, categoryId)
                : plugin.service().categoryPlaceholders(data, category);
        values.put("page", String.valueOf(page + 1));
        values.put("max_page", String.valueOf(pages));
        assets.config().render(getInventory(), values, assets.contentSymbol());
        assets.config().paging(getInventory(), page, pages);

        // With no category, the menu shows only the layout and paging.
        if (category == null) {
            return;
        }
        // The info button can show this category's own icon.
        if (infoUsesCategoryIcon) {
            // Every slot whose action is "info" gets the info template built on the category's
            // icon, with the same values map. This overwrites whatever render placed there.
            for (int slot : assets.config().slotsOfAction("info")) {
                getInventory().setItem(slot, info.build(category.icon(), values));
            }
        }

        List<Material> items = category.items();
        List<Integer> slots = assets.contentSlots();
        // Example: on page 1 with 28 content slots, slot i shows item 28 + i.
        int first = page * assets.perPage();
        // Read once per draw because it depends only on the viewer and the category.
        double multiplier = plugin.service().multiplier(data, category.id());
        for (int i = 0; i < slots.size(); i++) {
            int index = first + i;
            if (index >= items.size()) {
                // Cleared, so a partly filled last page shows empty slots past the end.
                getInventory().setItem(slots.get(i), null);
                continue;
            }
            Material item = items.get(index);
            double price = plugin.prices().price(item);
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("price", SellService.formatPrice(price));
            // Example: a price of 2.5 with multiplier 1.5 gives 3.75 before formatting.
            placeholders.put("your_price", SellService.formatPrice(price * multiplier));
            placeholders.put("multiplier", SellService.formatMultiplier(multiplier));
            placeholders.put("category", category.displayName());
            placeholders.put("color", category.colour());
            placeholders.put("category_color", category.colour());
            getInventory().setItem(slots.get(i), assets.entry().build(item, placeholders));
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        SellCategory category = category();
        // The category was removed after the menu opened, so there is nothing valid to show.
        if (category == null) {
            viewer.closeInventory();
            return;
        }
        String action = assets.config().actionAt(event.getSlot());
        if (action == null) {
            return;
        }
        switch (action) {
            case "back" -> {
                plugin.sound("click").play(viewer);
                new ProgressMenu(viewer, plugin, categoryId).open();
            }
            case "previous" -> turn(page - 1, category);
            case "next" -> turn(page + 1, category);
            case "info" -> {
                plugin.sound("click").play(viewer);
                refresh();
            }
            default -> {
            }
        }
    }

    /**
     * Clamping against the current item count makes next on the last page, or previous on page 0,
     * land on the same page. That case returns without a sound or a new menu.
     */
    private void turn(int newPage, SellCategory category) {
        int clamped = assets.clampPage(newPage, category.items().size());
        if (clamped == page) {
            return;
        }
        plugin.sound("click").play(viewer);
        new CategoryMenu(viewer, plugin, categoryId, clamped).open();
    }
}
