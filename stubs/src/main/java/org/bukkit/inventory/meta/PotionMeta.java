// Stand-in for Bukkit's PotionMeta (no registry serves Bukkit here): only the base potion type.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    /** Null for a bottle without potion contents. */
    PotionType getBasePotionType();

    void setBasePotionType(PotionType type);
}
