package net.beltaza.sell.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Asks Bukkit for another plugin by name.
 *
 * <p>Returns the raw plugin and leaves the typing to the caller rather than
 * casting in here.</p>
 */
public final class SKLookup {

    private SKLookup() {}

    /** The named plugin, or null when it is not installed. */
    public static Plugin find(String name) {
        // Bukkit returns the plugin whether it is enabled or not. A caller that needs it running
        // checks that itself.
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
