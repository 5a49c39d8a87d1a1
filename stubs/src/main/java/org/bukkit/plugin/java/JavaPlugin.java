// Stand-in for Bukkit's JavaPlugin (no registry serves Bukkit here): a plugin made by the stand-in server's load().
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.server.PluginHandle;
import standin.server.StandInServer;

/**
 * Unlike Bukkit's JavaPlugin, this class has no getConfig, saveDefaultConfig or reloadConfig.
 */
public abstract class JavaPlugin implements Plugin {
    /** Handed over by the server that is constructing this plugin. */
    private final PluginHandle handle = PluginHandle.claim();

    @Override
    public final File getDataFolder() {
        return handle.dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return handle.description;
    }

    @Override
    public InputStream getResource(String filename) {
        return handle.resource(filename);
    }

    /** Copies a shipped file into the data folder; an existing file is kept (with a warning) unless replace. */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        File out = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (out.exists() && !replace) {
                getLogger().warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override
    public final boolean isEnabled() {
        return handle.enabled();
    }

    @Override
    public Logger getLogger() {
        return handle.logger;
    }

    @Override
    public final String getName() {
        return handle.description.getName();
    }

    @Override
    public final Server getServer() {
        return handle.server;
    }

    /** This plugin's command of that name from plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return handle.command(name);
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** The plugin whose code the class is: same class loader, longest matching package of its main class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        return ((StandInServer) Bukkit.getServer()).providingPlugin(clazz);
    }

    @Override
    public String toString() {
        return getName() + " v" + handle.description.getVersion();
    }
}
