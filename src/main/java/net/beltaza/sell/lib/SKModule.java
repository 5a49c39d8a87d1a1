package net.beltaza.sell.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base class for the plugin, with small helpers around itself.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this very plugin. */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** Is this command really ours, and not one another plugin registered? */
    protected final boolean owns(PluginCommand command) {
        // The command's owning plugin is compared with this one, so a name taken by another plugin
        // is refused. Null also counts as not owned.
        return command != null && equals(command.getPlugin());
    }
}
