// Stand-in for Bukkit's ConfigurationSection (no registry serves Bukkit here): only what SKSell calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values by '.'-separated path; nested maps are sections. */
public interface ConfigurationSection {

    /** Keys in file order; deep adds the dotted paths below each section. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Null removes the path. Missing sections on the way are created. */
    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    List<Double> getDoubleList(String path);

    List<Map<?, ?>> getMapList(String path);

    /** The block comment lines above the path, without "# "; a blank line is null. */
    List<String> getComments(String path);

    void setComments(String path, List<String> comments);
}
