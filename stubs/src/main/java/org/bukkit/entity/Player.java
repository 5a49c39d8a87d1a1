// Stand-in for Bukkit's Player (no registry serves Bukkit here): only what SKSell calls (sendActionBar is Paper's).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    void sendActionBar(String message);

    void playSound(Location location, String sound, float volume, float pitch);

    void updateInventory();

    boolean canSee(Player player);
}
