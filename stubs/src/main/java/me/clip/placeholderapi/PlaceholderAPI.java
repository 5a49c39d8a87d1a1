// Stand-in for PlaceholderAPI's PlaceholderAPI (no registry serves it here): fills %identifier_params% via the stand-in plugin.
package me.clip.placeholderapi;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import standin.papi.StandInPlaceholderApi;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    /** The text unchanged when the PlaceholderAPI plugin is not running. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof StandInPlaceholderApi api && api.isEnabled()
                ? api.setPlaceholders(player, text) : text;
    }
}
