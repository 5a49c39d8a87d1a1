// Stand-in for Bukkit's HumanEntity (no registry serves Bukkit here): inventory, open view and game mode.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity, InventoryHolder {
    String getName();

    @Override
    PlayerInventory getInventory();

    /** The open view; the player's own (CRAFTING) view when nothing else is open. */
    InventoryView getOpenInventory();

    /** Null when an InventoryOpenEvent handler cancelled it. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);
}
