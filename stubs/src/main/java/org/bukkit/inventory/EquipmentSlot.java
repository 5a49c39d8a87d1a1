// Stand-in for Bukkit's EquipmentSlot (no registry serves Bukkit here): only the main hand SKSell checks.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
