package net.beltaza.sell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.beltaza.sell.lib.economy.EconomyHook;
import net.beltaza.sell.lib.gui.Menu;
import net.beltaza.sell.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The progress path of one category: a row of stations through the bonus levels, each showing
 * whether its level is done, current or still open.
 *
 * <p>Level count and targets come from {@code SellService.levelCount} and
 * {@code SellService.thresholdAt}, the same numbers the rest of the plugin uses.
 */
public final class ProgressMenu extends Menu {

    private final SellPlugin plugin;
    private final MenuAssets assets;
    private final ItemTemplate info;
    private final boolean infoUsesCategoryIcon;
    private final String categoryId;
    private final List<Integer> path;
    private final ItemTemplate erledigt;
    private final ItemTemplate laeuft;
    private final ItemTemplate offen;
    private final Material erledigtStoff;
    private final Material laeuftStoff;
    private final Material offenStoff;

    public ProgressMenu(final Player viewer, final SellPlugin plugin, final String categoryId) {
        super(viewer);
        this.plugin = plugin;
        assets = plugin.progressMenuAssets();
        info = assets.template("items.info");
        infoUsesCategoryIcon = assets.yaml().getBoolean("items.info.use-category-icon", true);
        this.categoryId = categoryId;
        path = assets.yaml().getIntegerList("path");

        erledigt = assets.template("station.done");
        laeuft = assets.template("station.current");
        offen = assets.template("station.open");
        erledigtStoff = MenuAssets.material(assets.yaml().getString("station.done.material"),
                Material.LIME_STAINED_GLASS_PANE);
        laeuftStoff = MenuAssets.material(assets.yaml().getString("station.current.material"),
                Material.YELLOW_STAINED_GLASS_PANE);
        offenStoff = MenuAssets.material(assets.yaml().getString("station.open.material"),
                Material.WHITE_STAINED_GLASS_PANE);
    }

    /** Re-read instead of held: a {@code /sksell reload} has to reach an open menu, too. */
    private SellCategory category() {
        return plugin.prices().category(categoryId);
    }

    @Override
    protected String title() {
        final SellCategory category = category();
        final Map<String, String> values = new HashMap<>();
        // If the category has vanished, the title falls back to the raw id and gray.
        values.put("category", category == null ? categoryId : category.displayName());
        values.put("color", category == null ? "&7" : category.colour());
        return Text.apply(assets.config().title(), values);
    }

    @Override
    protected int rows() {
        return assets.config().rows();
    }

    @Override
    protected void draw() {
        final SellCategory category = category();
        final SellData data = plugin.store().get(viewer.getUniqueId());
        final SellService service = plugin.service();
        // Only as many stations as both the levels and the path slots allow are drawn.
        final int stations = Math.min(service.levelCount(), path.size());
        final int level = service.levelOf(data, categoryId);
        // Progress is read from the player's stored value for this id, even when the category
        // itself is gone.
        final double value = data.value(categoryId);
        final Map<String, String> values = category == null
                ? service.categoryPlaceholders(data, categoryId)
                : service.categoryPlaceholders(data, category);
        values.put("level", String.valueOf(level));
        values.put("levels", String.valueOf(service.levelCount()));
        assets.config().render(getInventory(), values, assets.contentSymbol());
        if (category == null) {
            return; // a vanished category cannot be measured along a path
        }
        // When this is off, the info slots keep whatever render placed there from the menu config.
        if (infoUsesCategoryIcon) {
            for (final int slot : assets.config().slotsOfAction("info")) {
                getInventory().setItem(slot, info.build(category.icon(), values));
            }
        }
        // The path slots are spread evenly over the levels; where the path is longer than the
        // levels, several slots show the same level.
        for (int i = 0; stations > 0 && i < path.size(); i++) {
            final int slot = path.get(i);
            if (slot < 0 || slot >= getInventory().getSize()) {
                continue; // a mis-authored slot: skip instead of fail
            }
            // The slot position is mapped onto a level index, widened to long so the product
            // cannot overflow. Example: 9 path slots and 3 levels give i 0-2 → 0, i 3-5 → 1 and i
            // 6-8 → 2.
            final int index = Math.min(stations - 1, (int) ((long) i * stations / path.size()));
            getInventory().setItem(slot, station(service, index, level, value));
        }
    }

    /** One station of the path: done, current or open, with the progress toward its target. */
    private ItemStack station(final SellService service, final int index, final int level, final double value) {
        final double target = service.thresholdAt(index);
        final double floor = index == 0 ? 0.0 : service.thresholdAt(index - 1);
        final double span = target - floor;
        // Progress is measured within this level's own band, from the previous target up to this
        // one, and clamped to 0-100. Example: targets 1000 and 3000 with value 2000 give (2000 -
        // 1000) * 100 / 2000 = 50. A band of zero or negative width counts as complete.
        final double percent = span <= 0.0 ? 100.0
                : Math.max(0.0, Math.min(100.0, (value - floor) * 100.0 / span));
        final Map<String, String> values = new HashMap<>();
        values.put("level", String.valueOf(index + 1));
        values.put("multiplier", SellService.formatMultiplier(service.multiplierAtLevel(index)));
        // Never more than the target.
        values.put("have", EconomyHook.format(Math.min(value, target)));
        values.put("needed", EconomyHook.format(target));
        values.put("percent", SellService.formatPercent(percent));
        values.put("bar", service.progressBar(percent));
        // Finished stations always show 100% and open ones 0%. Only the current station shows the
        // progress computed above.
        if (index < level) {
            values.put("percent", SellService.formatPercent(100.0));
            values.put("bar", service.progressBar(100.0));
            return erledigt.build(erledigtStoff, values);
        }
        if (index == level) {
            return laeuft.build(laeuftStoff, values);
        }
        values.put("percent", SellService.formatPercent(0.0));
        values.put("bar", service.progressBar(0.0));
        return offen.build(offenStoff, values);
    }

    @Override
    protected void onClick(final InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        // This check comes before any action, because a station or info click would otherwise open
        // a category that no longer exists.
        if (category() == null) {
            viewer.closeInventory(); // reload removed the category under the menu
            return;
        }
        final String action = assets.config().actionAt(event.getSlot());
        // Slots without an action do nothing - except the stations, which lead to the items of the category.
        if (action == null) {
            // A path slot only counts as a station here when the config gives that slot no action.
            // Otherwise the action branch handles it.
            if (stationSlots().contains(event.getSlot())) {
                plugin.sound("click").play(viewer);
                new CategoryMenu(viewer, plugin, categoryId, 0).open();
            }
            return;
        }
        switch (action) {
            case "back" -> {
                plugin.sound("click").play(viewer);
                new MultiplierMenu(viewer, plugin).open();
            }
            // The category item leads to the items of the category.
            case "info" -> {
                plugin.sound("click").play(viewer);
                new CategoryMenu(viewer, plugin, categoryId, 0).open();
            }
            default -> { /* unknown action: nothing to do */ }
        }
    }

    /** The slots of the stations. */
    private Set<Integer> stationSlots() {
        // This holds every path entry, including slots that draw skipped as out of range or that
        // stayed empty because there were no levels.
        return new HashSet<>(path);
    }
}
