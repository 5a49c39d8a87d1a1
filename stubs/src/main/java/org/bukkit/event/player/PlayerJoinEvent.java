// Stand-in for Bukkit's PlayerJoinEvent (no registry serves Bukkit here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    /**
     * Bukkit's also takes the join message; this stub has none.
     */
    public PlayerJoinEvent(Player playerJoined) {
        super(playerJoined);
    }
}
