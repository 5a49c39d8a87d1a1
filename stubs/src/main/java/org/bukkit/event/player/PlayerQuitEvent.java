// Stand-in for Bukkit's PlayerQuitEvent (no registry serves Bukkit here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Bukkit's also takes the quit message; this stub has none.
     */
    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
