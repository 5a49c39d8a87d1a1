// Stand-in for Bukkit's OfflinePlayer (no registry serves Bukkit here): only what SKSell, Vault and PlaceholderAPI call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();
}
