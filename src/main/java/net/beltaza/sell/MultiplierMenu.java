/*
 * Shows every category whose menuSlot fits inside this inventory as a button built from that
 * category's placeholders for the viewer. Clicking a button opens the category's ProgressMenu.
 * drawn links each slot filled in the last draw to its category id. Clicks are resolved through
 * drawn rather than the layout.
 */
package net.beltaza.sell;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.sell.lib.gui.Menu;
import net.beltaza.sell.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Every category with the multiplier the player has in it.
 */
public final class MultiplierMenu extends Menu {
    private final SellPlugin plugin;
    private final MenuAssets assets;
    private final ItemTemplate button;
    /**
     * Cleared at the start of each draw, so it holds only the slots of the latest drawing.
     */
    private final Map<Integer, String> drawn = new HashMap<>();

    public MultiplierMenu(Player viewer, SellPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.assets = plugin.multiplierMenuAssets();
        this.button = assets.template("category");
    }

    @Override
    protected String title() {
        return Text.apply(assets.config().title(),
                Map.of("categories", String.valueOf(plugin.prices().allCategories().size())));
    }

    @Override
    protected int rows() {
        return assets.config().rows();
    }

    @Override
    protected void draw() {
        assets.config().render(getInventory(), Map.of());
        drawn.clear();
        SellData data = plugin.store().get(viewer.getUniqueId());
        int size = getInventory().getSize();
        for (SellCategory category : plugin.prices().allCategories()) {
            // Categories whose slot lies outside this menu are not shown.
            int slot = category.menuSlot();
            // Example: in a 27-slot menu, slots -1 and 27 are skipped, and 0 to 26 are drawn.
            if (slot < 0 || slot >= size) {
                continue;
            }
            getInventory().setItem(slot, button.build(category.icon(),
                    plugin.service().categoryPlaceholders(data, category)));
            // If two categories share a slot, the later one replaces both the item and the
            // mapping.
            drawn.put(slot, category.id());
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        String id = drawn.get(event.getSlot());
        if (id == null) {
            return;
        }
        // The category is fetched again by id. It is null if removed since the draw, and then the
        // menu closes.
        SellCategory category = plugin.prices().category(id);
        if (category == null) {
            viewer.closeInventory();
            return;
        }
        plugin.sound("click").play(viewer);
        new ProgressMenu(viewer, plugin, category.id()).open();
    }
}
