// Stand-in for the server's enchanted book meta (no registry serves Bukkit here).
package standin.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

final class StandInBookMeta extends StandInMeta implements EnchantmentStorageMeta {
    private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

    @Override
    public boolean hasStoredEnchants() {
        return !stored.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getStoredEnchants() {
        return new LinkedHashMap<>(stored);
    }

    @Override
    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return putEnchant(stored, enchantment, level, ignoreLevelRestriction);
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && stored.isEmpty();
    }

    @Override
    public StandInBookMeta clone() {
        StandInBookMeta c = (StandInBookMeta) super.clone();
        c.stored = new LinkedHashMap<>(stored);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && stored.equals(((StandInBookMeta) o).stored);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + stored.hashCode();
    }

    @Override
    void describe(StringJoiner j) {
        super.describe(j);
        if (!stored.isEmpty()) {
            j.add("stored=" + stored);
        }
    }
}
