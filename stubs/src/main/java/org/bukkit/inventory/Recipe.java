// Stand-in for Bukkit's Recipe (no registry serves Bukkit here).
package org.bukkit.inventory;

public interface Recipe {
    /** A copy of what the recipe makes. */
    ItemStack getResult();
}
