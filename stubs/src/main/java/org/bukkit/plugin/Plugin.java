// Stand-in for Bukkit's Plugin (no registry serves Bukkit here): only what SKSell, the lib and the stand-in call.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    /** A file shipped in the plugin's jar, or null. */
    InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    boolean isEnabled();

    Logger getLogger();

    String getName();

    Server getServer();

    void onEnable();

    void onDisable();
}
