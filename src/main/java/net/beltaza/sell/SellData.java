/*
 * Holds one player's selling state in memory: value gathered per category, sold amount and
 * earnings per material, the worth-lore preference and an optional personal sort mode. addValue,
 * record and setWorthLore set a dirty flag, which package code reads through dirty and resets with
 * clean. The restore methods load stored values without setting that flag. A sorted view of the
 * history is cached and thrown away whenever record or restore changes the history.
 */
package net.beltaza.sell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;

/**
 * Die Verkaufsdaten eines Spielers: Kategoriewerte, Verkaufsverlauf und Einstellungen.
 */
public final class SellData {

    /** Verkaufte Menge und Erlös eines Materials. */
    public static final class Entry {
        /**
         * Total items sold of one material, kept as a long so that large totals do not overflow an
         * int.
         */
        private long amount;
        private double earned;

        public long amount() {
            return amount;
        }

        public double earned() {
            return earned;
        }

        /**
         * Adds to the running totals for a new sale, while set overwrites both when stored data is
         * loaded.
         */
        void add(long items, double value) {
            amount += items;
            earned += value;
        }

        void set(long amount, double earned) {
            this.amount = amount;
            this.earned = earned;
        }
    }

    private final UUID uuid;

    /**
     * Keyed by category id; a missing key reads as 0.0 through value.
     */
    private final Map<String, Double> categoryValue = new HashMap<>();

    /**
     * The EnumMap iterates in enum declaration order. historyView caches the sorted key list, and
     * null means it must be rebuilt.
     */
    private final Map<Material, Entry> history = new EnumMap<>(Material.class);
    private List<Material> historyView;

    /**
     * New players start with worth lore switched on.
     */
    private boolean worthLore = true;
    private boolean dirty;
    private SortMode sortMode;

    public SellData(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID uuid() {
        return uuid;
    }

    public double value(String category) {
        return categoryValue.getOrDefault(category, 0.0);
    }

    /** Addiert einen positiven Warenwert zur Kategorie. */
    public void addValue(String category, double value) {
        // Zero or negative values are ignored and do not mark the data as changed.
        if (value <= 0) return;
        // Repeated sales add up, so 10.5 followed by 4.5 leaves 15.0 for the category.
        categoryValue.merge(category, value, Double::sum);
        dirty = true;
    }

    public Map<String, Double> categoryValues() {
        // Returns the map itself, so changes made through it bypass the dirty flag.
        return categoryValue;
    }

    public Entry history(Material material) {
        return history.get(material);
    }

    public void record(Material material, long items, double earned) {
        // The first sale of a material creates its entry, and the cache is cleared so the next
        // view includes it.
        history.computeIfAbsent(material, key -> new Entry()).add(items, earned);
        historyView = null;
        dirty = true;
    }

    /** Verlauf nach Erlös absteigend, bei Gleichstand nach Name sortiert. */
    public List<Material> historyView() {
        if (historyView == null) {
            List<Material> keys = new ArrayList<>(history.keySet());
            // reversed applies only to the earnings comparator, so earnings descend while names
            // ascend. For example, C 80, A 50, B 50 sorts as C, A, B.
            keys.sort(Comparator.<Material>comparingDouble(m -> history.get(m).earned())
                    .reversed().thenComparing(Material::name));
            historyView = keys;
        }
        // The same list instance is returned until the history changes again.
        return historyView;
    }

    public long totalItemsSold() {
        long total = 0;
        for (Entry entry : history.values()) total += entry.amount();
        return total;
    }

    public double totalEarned() {
        double total = 0.0;
        for (Entry entry : history.values()) total += entry.earned();
        return total;
    }

    public boolean historyEmpty() {
        return history.isEmpty();
    }

    /** Die persönliche Sortierung oder, falls keine gesetzt ist, der übergebene Standard. */
    public SortMode sortMode(SortMode fallback) {
        return sortMode == null ? fallback : sortMode;
    }

    public void setSortMode(SortMode sortMode) {
        // Unlike the other setters, this one does not set dirty.
        this.sortMode = sortMode;
    }

    public boolean worthLore() {
        return worthLore;
    }

    public void setWorthLore(boolean worthLore) {
        // Setting the current value again leaves dirty untouched.
        if (this.worthLore != worthLore) {
            this.worthLore = worthLore;
            dirty = true;
        }
    }

    public boolean dirty() {
        return dirty;
    }

    void clean() {
        dirty = false;
    }

    /** Setzt gespeicherte Rohdaten, ohne die Daten als geändert zu markieren. */
    void restore(Material material, long items, double earned) {
        // Overwrites rather than adds, so loading the same data twice does not double the totals.
        history.computeIfAbsent(material, key -> new Entry()).set(items, earned);
        historyView = null;
    }

    void restoreValue(String category, double value) {
        // Replaces any existing value for the category and, like the other restore methods, does
        // not set dirty.
        categoryValue.put(category, value);
    }

    void restoreWorthLore(boolean worthLore) {
        this.worthLore = worthLore;
    }

    Map<Material, Entry> rawHistory() {
        return history;
    }
}
