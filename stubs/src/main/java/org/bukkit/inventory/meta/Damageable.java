// Stand-in for Bukkit's Damageable item meta (no registry serves Bukkit here): every stand-in meta implements it.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);
}
