// Stand-in for Bukkit's GameMode (no registry serves Bukkit here).
package org.bukkit;

public enum GameMode {
    /**
     * Bukkit adds ADVENTURE, SPECTATOR.
     */
    SURVIVAL, CREATIVE
}
