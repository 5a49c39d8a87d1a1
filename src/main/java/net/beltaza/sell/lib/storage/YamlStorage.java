/*
 * Holds all storage in one YamlConfiguration. The constructor loads the file once, write and
 * delete change only memory, and flush serializes the whole tree to disk. Namespaces and ids
 * become the first two path levels and field keys the rest, so a dotted field key nests deeper.
 * Every method locks on the instance, so a flush writes out a tree no other call is changing at
 * that moment.
 */
package net.beltaza.sell.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Everything in one YAML file, held in memory: namespace -> id -> fields.
 *
 * <p>Synchronized throughout: the save thread writes while the main thread reads.</p>
 */
final class YamlStorage implements Storage {

    private final File file;
    private final YamlConfiguration yaml = new YamlConfiguration();

    YamlStorage(File file) {
        this.file = file;
        // No file yet means an empty store; the file first appears on the first flush.
        if (!file.isFile()) {
            return;
        }
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // Starting empty would write over the file on the next save and lose every player.
            throw new IllegalStateException("Could not read " + file.getPath() + " - fix or move it: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection(namespace);
        if (section == null) {
            return rows;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection row = section.getConfigurationSection(id);
            if (row == null) {
                continue;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            // Deep keys, without the sections in between: "hist.DIAMOND.amount", not "hist".
            for (String key : row.getKeys(true)) {
                if (!row.isConfigurationSection(key)) {
                    fields.put(key, row.getString(key));
                }
            }
            rows.put(id, fields);
        }
        return rows;
    }

    @Override
    public synchronized void write(String namespace, String id, Map<String, String> fields) {
        // With namespace players and id abc, the field hist.DIAMOND.amount lands at
        // players.abc.hist.DIAMOND.amount.
        String pfad = namespace + "." + id;
        // Cleared first, so fields the new row lacks do not survive.
        yaml.set(pfad, null);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Setting a null value removes the path, so a field given as null is absent after the
            // write.
            yaml.set(pfad + "." + field.getKey(), field.getValue());
        }
    }

    @Override
    public synchronized void delete(String namespace, String id) {
        yaml.set(namespace + "." + id, null);
    }

    @Override
    public synchronized void flush() {
        Path ziel = file.toPath();
        // Written in the same folder, so the move stays on one file system.
        Path temp = ziel.resolveSibling(file.getName() + ".tmp");
        try {
            // Creates any missing parent folders, such as data for the default file.
            Files.createDirectories(ziel.toAbsolutePath().getParent());
            // Written beside the file and then moved over it, so a crash mid-write leaves the old
            // file whole.
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            try {
                Files.move(temp, ziel, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Where the file system cannot move atomically, a plain replacing move is used
                // instead.
                Files.move(temp, ziel, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Thrown unchecked, as the Storage contract says. The in-memory tree is left as it
            // was, so a later flush can try again.
            throw new UncheckedIOException("Could not write " + file.getPath(), e);
        }
    }

    @Override
    public synchronized void close() {
        // Nothing is held open between flushes.
    }
}
