// Stand-in for Bukkit's BlockState (no registry serves Bukkit here): SKSell only tests its kind (Container).
package org.bukkit.block;

public interface BlockState {
}
