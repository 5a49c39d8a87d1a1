// Stand-in for Bukkit's Registry (no registry serves Bukkit here): only the enchantment lookup SKSell uses.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

import standin.item.StandInEnchantment;

public interface Registry<T extends Keyed> {
    Registry<Enchantment> ENCHANTMENT = StandInEnchantment::byKey;

    /** The entry under that key, or null. */
    T get(NamespacedKey key);
}
