/*
 * Logs a plugin's name and version as the last step of its startup.
 */
package net.beltaza.sell.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * The line that says a plugin has finished starting.
 */
public final class Startup {

    private Startup() {}

    /** Logs the finished start - unless the plugin disabled itself on the way. */
    public static void melde(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " enabled.");
    }
}
