package net.beltaza.sell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.sell.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A name and a lore with the item's own placeholders in it.
 */
public final class ItemTemplate {
    /**
     * One shared template for every absent section; its empty name and lore leave the item's own
     * name and lore in place.
     */
    private static final ItemTemplate EMPTY = new ItemTemplate("", List.of());

    private final String name;
    private final List<String> lore;

    private ItemTemplate(String name, List<String> lore) {
        this.name = name;
        this.lore = lore;
    }

    /**
     * The template under a config section - an absent section yields an empty template rather
     * than an NPE, so a missing key renders blank instead of crashing the menu.
     */
    public static ItemTemplate from(ConfigurationSection section) {
        if (section == null) {
            return EMPTY;
        }
        // The lore is copied into a new list of its own.
        return new ItemTemplate(section.getString("name", ""),
                new ArrayList<>(section.getStringList("lore")));
    }

    public String name() {
        return name;
    }

    public List<String> lore() {
        return lore;
    }

    /** The template applied to {@code material}, with the item's placeholders already resolved. */
    public ItemStack build(Material material, Map<String, String> placeholders) {
        return build(material, 1, placeholders);
    }

    public ItemStack build(Material material, int amount, Map<String, String> placeholders) {
        // The amount is kept between 1 and one full stack: 0 becomes 1, and 100 of a 64-stack item
        // becomes 64.
        ItemStack stack = new ItemStack(material, Math.max(1, Math.min(amount, material.getMaxStackSize())));
        ItemMeta meta = stack.getItemMeta();
        // A material without meta, such as air, comes back as a bare stack with no text or flags.
        if (meta == null) {
            return stack;
        }
        // An empty name keeps the item's vanilla name.
        if (!name.isEmpty()) {
            meta.setDisplayName(Text.item(Text.apply(name, placeholders)));
        }
        if (!lore.isEmpty()) {
            meta.setLore(Text.lore(Text.apply(lore, placeholders)));
        }
        // Hide the vanilla tooltip details so only the template's text shows.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS,
                ItemFlag.HIDE_ADDITIONAL_TOOLTIP, ItemFlag.HIDE_DYE);
        stack.setItemMeta(meta);
        return stack;
    }

}
