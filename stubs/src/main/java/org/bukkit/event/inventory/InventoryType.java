// Stand-in for Bukkit's InventoryType (no registry serves Bukkit here): only the kinds SKSell names and the stand-in makes.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, DISPENSER, DROPPER, ENDER_CHEST, BARREL, SHULKER_BOX, HOPPER,
    /** The top of the player's own inventory screen: result slot and 2x2 grid. */
    CRAFTING,
    PLAYER;

    public enum SlotType {
        /**
         * Bukkit also has OUTSIDE, for clicks outside the window; this stub does not.
         */
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR
    }
}
