package net.beltaza.sell;

import java.util.List;
import java.util.Locale;

import net.beltaza.sell.lib.config.ConfigFile;
import net.beltaza.sell.lib.gui.MenuConfig;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Everything from a menu file the code keeps asking for, including the raw yaml.
 */
public final class MenuAssets {
    private final YamlConfiguration yaml;
    private final MenuConfig config;
    private final char contentSymbol;
    private final List<Integer> contentSlots;
    private final ItemTemplate entry;

    private MenuAssets(YamlConfiguration yaml, MenuConfig config, char contentSymbol,
            List<Integer> contentSlots, ItemTemplate entry) {
        this.yaml = yaml;
        this.config = config;
        this.contentSymbol = contentSymbol;
        this.contentSlots = contentSlots;
        this.entry = entry;
    }

    /** Loads the menu file and reads its layout, content symbol and entry template. */
    public static MenuAssets load(Plugin plugin, String fileName) {
        YamlConfiguration yaml = new ConfigFile(plugin, fileName).load(true).yaml();
        MenuConfig config = MenuConfig.load(yaml, "menu.layout", plugin.getLogger());
        String symbol = yaml.getString("menu.content-symbol", "#");
        // Only the first character counts, so "##" means '#'. An empty value falls back to '#'.
        char contentSymbol = symbol != null && !symbol.isEmpty() ? symbol.charAt(0) : '#';
        // Content slots are worked out once at load; the layout is not read again for them.
        return new MenuAssets(yaml, config, contentSymbol, config.layout().slotsOf(contentSymbol),
                ItemTemplate.from(yaml.getConfigurationSection("entry")));
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    public MenuConfig config() {
        return config;
    }

    public char contentSymbol() {
        return contentSymbol;
    }

    /** The grid slots ordinary items occupy - everything else is driven by the menu file. */
    public List<Integer> contentSlots() {
        return contentSlots;
    }

    public static Material material(String name, Material fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        // The name is trimmed and upper-cased before matching. An unknown name gives the fallback,
        // not null.
        Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        return material == null ? fallback : material;
    }

    public ItemTemplate entry() {
        return entry;
    }

    /** A named template anywhere in the file. */
    public ItemTemplate template(String path) {
        return ItemTemplate.from(yaml.getConfigurationSection(path));
    }

    public int perPage() {
        // At least 1, so a layout with no content slots never divides by zero.
        return Math.max(1, contentSlots.size());
    }

    public int pageCount(int items) {
        // For example, 30 items over 28 slots make 2 pages. 0 items still make 1 page.
        return Math.max(1, (int) Math.ceil(items / (double) perPage()));
    }

    /** Clamps a page into range. */
    public int clampPage(int page, int items) {
        // Page 5 of 2 pages becomes 1, and -1 becomes 0.
        return Math.max(0, Math.min(page, pageCount(items) - 1));
    }
}
