// Stand-in for Bukkit's PluginDescriptionFile (no registry serves Bukkit here): plugin.yml's name, main, version, commands, permissions.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    /** Reads plugin.yml; softdepend and other keys are read and ignored. */
    public PluginDescriptionFile(InputStream stream) {
        if (!(new Yaml().load(stream) instanceof Map<?, ?> yaml) || yaml.get("name") == null || yaml.get("main") == null) {
            // Bukkit throws InvalidDescriptionException for this case, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("plugin.yml needs at least name and main");
        }
        name = String.valueOf(yaml.get("name"));
        main = String.valueOf(yaml.get("main"));
        // A missing version gives the text "null" here, while Bukkit rejects a plugin.yml that has
        // no version.
        version = String.valueOf(yaml.get("version"));
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, properties) -> {
                Map<String, Object> copy = new LinkedHashMap<>();
                if (properties instanceof Map<?, ?> map) {
                    map.forEach((key, value) -> copy.put(String.valueOf(key), value));
                }
                commands.put(String.valueOf(command), copy);
            });
        }
        if (yaml.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, properties) -> {
                Object given = properties instanceof Map<?, ?> map ? map.get("default") : null;
                // An unknown default value falls back to OP here, while Bukkit's permission loader
                // throws for it.
                PermissionDefault value = given == null ? null : PermissionDefault.getByName(String.valueOf(given));
                permissions.add(new Permission(String.valueOf(node), value == null ? PermissionDefault.OP : value));
            });
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    /** Command name -> its properties (usage, description, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    public List<Permission> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }
}
