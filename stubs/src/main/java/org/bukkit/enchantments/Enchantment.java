// Stand-in for Bukkit's Enchantment (no registry serves Bukkit here): the enchantments themselves are standin.item.StandInEnchantment.
package org.bukkit.enchantments;

import org.bukkit.Keyed;

public abstract class Enchantment implements Keyed {
    public abstract int getMaxLevel();

    public abstract boolean isCursed();
}
