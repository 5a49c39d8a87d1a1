// Stand-in for Bukkit's ItemFlag (no registry serves Bukkit here): only the flags SKSell sets.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES, HIDE_ENCHANTS, HIDE_ADDITIONAL_TOOLTIP, HIDE_DYE
}
