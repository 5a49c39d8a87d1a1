package net.beltaza.sell;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.sell.lib.storage.Storage;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Owns every player's {@link SellData} and persists it through a {@link Storage}.
 *
 * <p>Asynchronous saves run on a single background thread. The main thread keeps mutating the in-memory {@link SellData} (sales happen
 * there), then takes a snapshot copy and hands it to the writer - so a slow disk never stalls a server tick, and a save can never observe a
 * half-written value.
 *
 * <p>Players without any state are not written: an entry is only persisted while it has something worth keeping.
 */
public final class SellStore {

    private static final String NS = "sell";
    private static final String WORTH_LORE = "worth-lore";
    private static final String CAT = "cat.";
    private static final String HIST = "hist.";
    private static final String AMOUNT = ".amount";
    private static final String EARNED = ".earned";

    private final Plugin plugin;
    private final Storage storage;
    /**
     * Read and changed only on the caller's thread. The writer works from snapshots and never
     * touches this map.
     */
    private final Map<UUID, SellData> byPlayer = new HashMap<>();
    /** Single worker thread for the asynchronous saves. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> new Thread(r, "SKSell-Save"));
    /** Set when a save threw - the next save then writes everything again instead of only when something is dirty. */
    private volatile boolean writeFailed;

    public SellStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** The live data of a player, creating an empty entry on the fly. */
    public SellData get(UUID id) {
        // find() is the lookup that does not create an entry.
        return byPlayer.computeIfAbsent(id, SellData::new);
    }

    /** A player's data, or {@code null} when there is none. */
    public SellData find(UUID id) {
        // Used where a read must not add a player, as the placeholders do.
        return byPlayer.get(id);
    }

    public int size() {
        return byPlayer.size();
    }

    // --- load ----------------------------------------------------------------------

    public void load() {
        // Cleared first, so the map holds only what storage holds. The migration runs before
        // readAll, so migrated players load in this same pass.
        byPlayer.clear();
        // Legacy migration: an existing selldata.yml is read once, its data lands in the Storage, and the file is renamed so it is not
        // imported again.
        uebernehmeAlteDatei();

        int skipped = 0;
        // History entries whose key is not a usable material - skipped and reported.
        List<String> invalidHistory = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> row : storage.readAll(NS).entrySet()) {
            UUID id;
            try {
                id = UUID.fromString(row.getKey());
            } catch (IllegalArgumentException e) {
                // Rows keyed by anything other than a UUID are counted and skipped.
                skipped++;
                continue;
            }
            SellData data = get(id);
            Map<String, String> fields = row.getValue();
            // Anything that is not an explicit false counts as on, the default.
            data.restoreWorthLore(!"false".equalsIgnoreCase(fields.get(WORTH_LORE)));
            for (Map.Entry<String, String> field : fields.entrySet()) {
                String key = field.getKey();
                if (key.startsWith(CAT)) {
                    // Lower-cased, so a category stored as "Ores" is found as "ores", the form the
                    // placeholders ask for.
                    data.restoreValue(key.substring(CAT.length()).toLowerCase(Locale.ROOT), zahl(field.getValue()));
                } else if (key.startsWith(HIST) && key.endsWith(AMOUNT)) {
                    // History is keyed by Material, so an unknown material cannot be loaded - skip, but report.
                    String matName = key.substring(HIST.length(), key.length() - AMOUNT.length());
                    // Example: "hist.DIAMOND.amount" gives "DIAMOND"; the .earned field is looked
                    // up under the same name.
                    Material material = historyMaterial(matName, invalidHistory);
                    if (material == null) {
                        skipped++;
                        continue;
                    }
                    // Only the .amount key creates a history entry. A missing .earned reads 0, and
                    // a lone .earned is ignored. The amount is cut to a whole number.
                    data.restore(material, (long) zahl(field.getValue()), zahl(fields.get(HIST + matName + EARNED)));
                }
            }
            // Freshly loaded data matches storage, so it starts clean and does not force a write.
            data.clean();
        }
        if (!invalidHistory.isEmpty()) {
            // Lists at most six names; the count covers all of them.
            plugin.getLogger().warning("sell data: " + invalidHistory.size()
                + " history entries skipped, not usable as an item: " + String.join(", ",
                invalidHistory.subList(0, Math.min(6, invalidHistory.size()))));
        }
        plugin.getLogger().info("Loaded sell data for " + byPlayer.size() + " players"
            + (skipped > 0 ? " (" + skipped + " unreadable entries skipped)" : "") + ".");
    }

    /** A history key as a material, or {@code null} with the key noted in {@code invalid} when this build cannot use it. */
    private static Material historyMaterial(String name, List<String> invalid) {
        Material material = Material.matchMaterial(name.toUpperCase(Locale.ROOT));
        // Matching is case-insensitive. Unknown names, air and materials that cannot exist as an
        // item are all rejected.
        if (material == null || material.isAir() || !material.isItem()) {
            invalid.add(name);
            return null;
        }
        return material;
    }

    /** Parses a stored number; missing or unreadable values count as 0. */
    private static double zahl(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // --- save ----------------------------------------------------------------------

    public void save(boolean force, boolean synchronous) {
        // A failed save must repair itself: its entries were already marked clean.
        if (writeFailed) {
            force = true;
        }
        // One dirty player is enough to write every player again, not only the changed one.
        boolean dirty = false;
        for (SellData data : byPlayer.values()) {
            if (data.dirty()) {
                dirty = true;
                break;
            }
        }
        if (!force && !dirty) {
            return;
        }

        // Snapshot + bookkeeping happen on the caller's thread - the writer only performs IO.
        Map<String, Map<String, String>> snapshot = new LinkedHashMap<>();
        List<String> blank = new ArrayList<>();
        for (Map.Entry<UUID, SellData> entry : byPlayer.entrySet()) {
            SellData data = entry.getValue();
            String id = entry.getKey().toString();
            // A player with no history, no category values and worth lore on holds only defaults,
            // so the entry is deleted from storage instead of written.
            if (data.historyEmpty() && data.categoryValues().isEmpty() && data.worthLore()) {
                blank.add(id);
                data.clean();
                continue;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put(WORTH_LORE, String.valueOf(data.worthLore()));
            for (Map.Entry<String, Double> value : data.categoryValues().entrySet()) {
                fields.put(CAT + value.getKey(), String.valueOf(value.getValue()));
            }
            for (Map.Entry<Material, SellData.Entry> history : data.rawHistory().entrySet()) {
                fields.put(HIST + history.getKey().name() + AMOUNT, String.valueOf(history.getValue().amount()));
                fields.put(HIST + history.getKey().name() + EARNED, String.valueOf(history.getValue().earned()));
            }
            snapshot.put(id, fields);
            // Marked clean as soon as it is copied. A failed write is covered by writeFailed, not
            // by these flags.
            data.clean();
        }

        Runnable write = () -> schreibe(snapshot, blank);
        if (synchronous) {
            // Used on shutdown, where the write has to finish before the storage is closed.
            write.run();
        } else {
            writer.execute(write);
        }
    }

    private void schreibe(Map<String, Map<String, String>> snapshot, List<String> blank) {
        try {
            // Snapshot copies only - safe to write off-thread.
            snapshot.forEach((id, fields) -> storage.write(NS, id, fields));
            blank.forEach(id -> storage.delete(NS, id));
            storage.flush();
            // Reset only after the flush has succeeded.
            writeFailed = false;
        } catch (RuntimeException e) {
            writeFailed = true;
            // clean() already reset the dirty flags, so the next save has to write everything again.
            plugin.getLogger().log(Level.SEVERE, "Could not save sell data - will retry on the next save", e);
        }
    }

    /** Stops the writer once its queued saves are done, saves everything synchronously and closes the storage. */
    public void shutdown() {
        // Saves already queued finish first, so no older snapshot is written over the final save,
        // which then runs on this thread; after 10 s it runs anyway, with a warning.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Sell data save did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        save(true, true);
        storage.close();
    }

    // --- migration -----------------------------------------------------------------

    /**
     * Reads the old {@code data/selldata.yml} if present, writes every player into the {@link Storage}, then renames the file {@code
     * .migrated} so it is not imported again.
     */
    private void uebernehmeAlteDatei() {
        File oldFile = new File(plugin.getDataFolder(), "data/selldata.yml");
        // No old file means nothing to migrate, the normal case after the first start.
        if (!oldFile.exists()) {
            return;
        }
        YamlConfiguration old
            = YamlConfiguration.loadConfiguration(oldFile);
        ConfigurationSection players = old.getConfigurationSection("players");
        int count = 0;
        List<String> invalid = new ArrayList<>();
        if (players != null) {
            for (String uuid : players.getKeys(false)) {
                ConfigurationSection sec = players.getConfigurationSection(uuid);
                if (sec == null) {
                    continue;
                }
                try {
                    // Only keys that parse as a UUID are migrated, matching what load() accepts.
                    UUID.fromString(uuid);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                Map<String, String> fields = new LinkedHashMap<>();
                // A missing key keeps the default (on), same as load().
                fields.put(WORTH_LORE, String.valueOf(sec.getBoolean(WORTH_LORE, true)));

                ConfigurationSection categories = sec.getConfigurationSection("categories");
                if (categories != null) {
                    for (String key : categories.getKeys(false)) {
                        fields.put(CAT + key.toLowerCase(Locale.ROOT), String.valueOf(categories.getDouble(key)));
                    }
                }
                ConfigurationSection history = sec.getConfigurationSection("history");
                if (history != null) {
                    for (String key : history.getKeys(false)) {
                        if (historyMaterial(key, invalid) == null) {
                            continue;
                        }
                        // Upper-cased to match the Material.name() form save() writes, e.g.
                        // "diamond" becomes "hist.DIAMOND.amount".
                        fields.put(HIST + key.toUpperCase(Locale.ROOT) + AMOUNT,
                            String.valueOf(history.getLong(key + AMOUNT)));
                        fields.put(HIST + key.toUpperCase(Locale.ROOT) + EARNED,
                            String.valueOf(history.getDouble(key + EARNED)));
                    }
                }
                // Written straight to storage, not into the map; load() reads these rows back
                // right after.
                storage.write(NS, uuid, fields);
                count++;
            }
        }
        // One flush covers the whole import.
        storage.flush();
        if (!invalid.isEmpty()) {
            plugin.getLogger().warning(oldFile.getPath() + ": " + invalid.size()
                + " history entries skipped, not usable as an item: " + String.join(", ",
                invalid.subList(0, Math.min(6, invalid.size()))));
        }
        // Rename so the migration is one-shot. Loudly when it cannot happen: a file left in place is imported again on every start.
        if (!oldFile.renameTo(new File(oldFile.getParentFile(), "selldata.yml.migrated"))) {
            plugin.getLogger().warning("selldata.yml konnte nicht umbenannt werden - der Umzug liefe beim naechsten Start"
                + " noch einmal.");
        }
        plugin.getLogger().info("Moved " + count + " player records out of the old selldata.yml.");
    }
}
