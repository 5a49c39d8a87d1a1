// Stand-in for Bukkit's ItemMeta (no registry serves Bukkit here): name, lore, enchantments, flags and persistent data.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    /** Null clears the name. */
    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore, or null when there is none. */
    List<String> getLore();

    /** Null or an empty list clears the lore. */
    void setLore(List<String> lore);

    boolean hasEnchants();

    /** A copy: enchantment to level. */
    Map<Enchantment, Integer> getEnchants();

    /** False when the level is out of the enchantment's range (unless ignored) or already set. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    /** Live: changes show on this meta. */
    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
