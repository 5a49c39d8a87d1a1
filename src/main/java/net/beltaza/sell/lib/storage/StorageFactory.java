/*
 * Turns the storage config section into a YamlStorage placed in the plugin's data folder.
 */
package net.beltaza.sell.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Builds the storage the {@code storage} section asks for.
 */
public final class StorageFactory {

    private static final String STANDARD_DATEI = "data/storage.yml";

    private StorageFactory() {}

    /**
     * A YAML file in the plugin's folder, named by the section's {@code file} key. A missing
     * section or key gives {@code data/storage.yml}.
     */
    public static Storage baue(Plugin plugin, ConfigurationSection storage) {
        String name = storage == null ? null : storage.getString("file");
        // A blank value such as "  " also falls back to the default.
        if (name == null || name.isBlank()) {
            name = STANDARD_DATEI;
        }
        // The name is trimmed and taken as a path relative to the data folder; the constructor
        // throws if an existing file cannot be parsed.
        return new YamlStorage(new File(plugin.getDataFolder(), name.trim()));
    }
}
