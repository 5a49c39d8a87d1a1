// Stand-in for PlaceholderAPI's PlaceholderExpansion (no registry serves it here): only what SKSell overrides and calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import standin.papi.StandInPlaceholderApi;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** Null leaves the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when PlaceholderAPI is not running or already has an expansion of this identifier. */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof StandInPlaceholderApi api && api.isEnabled()
                && api.register(this);
    }
}
