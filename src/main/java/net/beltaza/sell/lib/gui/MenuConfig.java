/*
 * Parses a menu YAML into a title, a symbol grid of at most six rows of nine, and a map from each
 * symbol character to an item with a material, name, lore and optional action. A menu asks it for
 * its title and row count, calls render() from its draw to fill every slot outside its content
 * area, then calls paging() to blank the previous and next buttons where no such page exists.
 * actionAt() and slotsOfAction() map clicked slots back to the configured action names. Load
 * problems are logged and the faulty part is dropped.
 */
package net.beltaza.sell.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.beltaza.sell.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A menu file: title, layout and the items its symbols stand for.
 *
 * <pre>
 * menu:
 *   title: "&amp;8Worth - page %page%"
 *   layout:
 *     - "xxxxxxxxx"
 *     - "p   r   n"
 * items:
 *   border: {symbol: x, material: GRAY_STAINED_GLASS_PANE, name: " "}
 *   next:   {symbol: n, material: ARROW, name: "&amp;aNext", action: next}
 * </pre>
 *
 * <p>A symbol without an item is an empty slot.</p>
 */
public final class MenuConfig {

    /**
     * The only action names load() keeps. Any other value is logged and treated as none, which is
     * stored as a null action.
     */
    private static final Set<String> AKTIONEN = Set.of("previous", "next", "sort", "refresh", "back", "info", "none");

    private final String title;
    private final Layout layout;
    /**
     * Keyed by the first character of each item's symbol; a later item with the same character
     * replaces an earlier one, because load() uses put.
     */
    private final Map<Character, Eintrag> items;

    private MenuConfig(String title, Layout layout, Map<Character, Eintrag> items) {
        this.title = title;
        this.layout = layout;
        this.items = items;
    }

    /** One item of the file. {@code action} is null for none. */
    private record Eintrag(Material material, String name, List<String> lore, String action) {}

    /** The symbol grid, row by row. */
    public static final class Layout {
        /**
         * Immutable once loaded: one to six strings of at most nine characters each, and a short
         * row leaves its remaining slots as spaces.
         */
        private final List<String> rows;

        private Layout(List<String> rows) {
            this.rows = rows;
        }

        /** The symbol at the slot, or a space outside the grid. */
        char at(int slot) {
            // Slot 13 is row 1, column 4. A negative slot, a row past the grid or a column past a
            // short row all read as a space.
            int row = slot / 9;
            int column = slot % 9;
            if (slot < 0 || row >= rows.size() || column >= rows.get(row).length()) {
                return ' ';
            }
            return rows.get(row).charAt(column);
        }

        /** Every slot showing the symbol, top left to bottom right. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            // Covers full rows of nine whatever each row's length, relying on at() to answer a
            // space past a row's end.
            for (int slot = 0; slot < rows.size() * 9; slot++) {
                if (at(slot) == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }

        boolean contains(char symbol) {
            for (String row : rows) {
                if (row.indexOf(symbol) >= 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Reads the menu file; mistakes are logged and skipped, never thrown. */
    public static MenuConfig load(YamlConfiguration yaml, String layoutPath, Logger logger) {
        // The logger is the plugin's; the prefix says which part of the plugin speaks.
        String name = "Menu file";
        List<String> rows = new ArrayList<>();
        for (String row : yaml.getStringList(layoutPath)) {
            // Stops at six, the most rows a chest menu can have.
            if (rows.size() == 6) {
                logger.warning(name + ": " + layoutPath + " has more than 6 rows - the rest is cut off.");
                break;
            }
            if (row.length() > 9) {
                logger.warning(name + ": layout row \"" + row + "\" is longer than 9 - cut to 9.");
                row = row.substring(0, 9);
            }
            rows.add(row);
        }
        if (rows.isEmpty()) {
            // An empty or missing layout becomes one blank row, so the menu still has one row of
            // slots.
            rows.add("");
        }
        Layout layout = new Layout(List.copyOf(rows));

        Map<Character, Eintrag> items = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("items");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection item = section.getConfigurationSection(key);
                if (item == null) {
                    continue;
                }
                String symbol = item.getString("symbol", "");
                if (symbol == null || symbol.isEmpty()) {
                    // A template such as items.info used elsewhere in the file - no slot of its own.
                    continue;
                }
                // Only the first character counts, so a symbol of "xy" acts as x.
                char zeichen = symbol.charAt(0);
                // Only a warning: the item is still stored, and it is simply never drawn.
                if (!layout.contains(zeichen)) {
                    logger.warning(name + ": items." + key + " uses symbol '" + zeichen + "', which is not in the layout.");
                }
                String materialName = item.getString("material", "");
                // Trimmed and upper-cased before the lookup, so " diamond " still finds DIAMOND.
                Material material = materialName == null ? null
                        : Material.matchMaterial(materialName.trim().toUpperCase(Locale.ROOT));
                if (material == null) {
                    logger.warning(name + ": items." + key + " has unknown material '" + materialName + "' - left out.");
                    continue;
                }
                String action = item.getString("action", "none");
                // Trimmed and lower-cased, so " Next " is accepted as next.
                action = action == null ? "none" : action.trim().toLowerCase(Locale.ROOT);
                if (!AKTIONEN.contains(action)) {
                    logger.warning(name + ": items." + key + " has unknown action '" + action + "' - does nothing.");
                    action = "none";
                }
                // The lore is copied, so the stored entry cannot change afterwards. A missing name
                // becomes an empty string, and baue() then leaves the material's own name in
                // place.
                items.put(zeichen, new Eintrag(material, item.getString("name", ""),
                        List.copyOf(item.getStringList("lore")), action.equals("none") ? null : action));
            }
        }
        // A missing title gives an empty string.
        return new MenuConfig(yaml.getString("menu.title", ""), layout, items);
    }

    public String title() {
        return title;
    }

    public int rows() {
        // Never below one, since load() always leaves at least one row.
        return Math.max(1, layout.rows.size());
    }

    public Layout layout() {
        return layout;
    }

    /** The action of the item at the slot, or null when it has none. */
    public String actionAt(int slot) {
        // A slot outside the grid reads as a space, so it gets whatever item, if any, is stored
        // under the space character.
        Eintrag item = items.get(layout.at(slot));
        return item == null ? null : item.action();
    }

    /** Every slot whose item has the action. */
    public List<Integer> slotsOfAction(String action) {
        List<Integer> slots = new ArrayList<>();
        // Scans every slot of the grid; with three rows that is slots 0 to 26.
        for (int slot = 0; slot < rows() * 9; slot++) {
            if (action.equals(actionAt(slot))) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /** Draws every symbol's item, with the values filled in; symbols without an item are emptied. */
    public void render(Inventory inventory, Map<String, String> values) {
        // With Character.MIN_VALUE as the content symbol, only slots showing that exact character
        // are skipped, so every other slot is drawn.
        render(inventory, values, Character.MIN_VALUE);
    }

    /** As {@link #render(Inventory, Map)}, leaving the content symbol's slots to the menu. */
    public void render(Inventory inventory, Map<String, String> values, char contentSymbol) {
        // Each item is built once per draw and copied into its slots.
        Map<Character, ItemStack> gebaut = new HashMap<>();
        // Stops at the smaller of the inventory and the grid, so a grid taller than the inventory
        // never writes past its end.
        int size = Math.min(inventory.getSize(), rows() * 9);
        for (int slot = 0; slot < size; slot++) {
            char symbol = layout.at(slot);
            // Slots of the content symbol keep whatever the menu puts there.
            if (symbol == contentSymbol) {
                continue;
            }
            Eintrag item = items.get(symbol);
            if (item == null) {
                // Clearing slots whose symbol has no item, spaces included, removes stale items
                // left by an earlier draw.
                inventory.setItem(slot, null);
                continue;
            }
            // Each symbol's item is built once with the current values, and every slot gets its
            // own clone, so a later change to one slot leaves the others alone.
            ItemStack stack = gebaut.computeIfAbsent(symbol, s -> baue(item, values));
            inventory.setItem(slot, stack.clone());
        }
    }

    /** Empties the previous buttons on the first page and the next buttons on the last. */
    public void paging(Inventory inventory, int page, int pages) {
        // Pages count from zero. With 3 pages, page 0 blanks previous and page 2 blanks next; with
        // 1 page, both are blanked.
        if (page <= 0) {
            leere(inventory, slotsOfAction("previous"));
        }
        if (page >= pages - 1) {
            leere(inventory, slotsOfAction("next"));
        }
    }

    private static void leere(Inventory inventory, List<Integer> slots) {
        for (int slot : slots) {
            // Skips slots past the inventory's end, for a grid taller than the inventory it draws
            // into.
            if (slot < inventory.getSize()) {
                inventory.setItem(slot, null);
            }
        }
    }

    private static ItemStack baue(Eintrag item, Map<String, String> values) {
        ItemStack stack = new ItemStack(item.material());
        ItemMeta meta = stack.getItemMeta();
        // Air and the like have no meta and stay bare.
        if (meta == null) {
            return stack;
        }
        // An empty name keeps the item's own.
        if (!item.name().isEmpty()) {
            // Placeholders are filled before the colour codes are converted, and Text.item adds
            // the leading reset.
            meta.setDisplayName(Text.item(Text.apply(item.name(), values)));
        }
        if (!item.lore().isEmpty()) {
            meta.setLore(Text.lore(Text.apply(item.lore(), values)));
        }
        // Hides the attribute, enchantment, extra tooltip and dye lines, so a button shows only
        // its configured text.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS,
                ItemFlag.HIDE_ADDITIONAL_TOOLTIP, ItemFlag.HIDE_DYE);
        stack.setItemMeta(meta);
        return stack;
    }
}
