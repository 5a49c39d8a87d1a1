// Stand-in server part (no registry serves Bukkit here): a player by name who is not online.
package standin.server;

import java.util.UUID;

import org.bukkit.OfflinePlayer;

/**
 * Equality uses all fields; Bukkit's uses the UUID.
 */
record StandInOfflinePlayer(String name, UUID id, boolean played) implements OfflinePlayer {
    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean hasPlayedBefore() {
        return played;
    }

    @Override
    public boolean isOnline() {
        return false;
    }
}
