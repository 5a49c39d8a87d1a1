// Stand-in for the server's enchantments (no registry serves Bukkit here): a few vanilla ones with their real max levels.
package standin.item;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

public final class StandInEnchantment extends Enchantment {
    private static final Map<NamespacedKey, StandInEnchantment> BY_KEY = new LinkedHashMap<>();

    static {
        add("sharpness", 5, false);
        add("efficiency", 5, false);
        add("unbreaking", 3, false);
        add("fortune", 3, false);
        add("silk_touch", 1, false);
        add("mending", 1, false);
        add("binding_curse", 1, true);
        add("vanishing_curse", 1, true);
    }

    private final NamespacedKey key;
    private final int maxLevel;
    private final boolean cursed;

    private StandInEnchantment(NamespacedKey key, int maxLevel, boolean cursed) {
        this.key = key;
        this.maxLevel = maxLevel;
        this.cursed = cursed;
    }

    private static void add(String name, int maxLevel, boolean cursed) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        BY_KEY.put(key, new StandInEnchantment(key, maxLevel, cursed));
    }

    /** What Registry.ENCHANTMENT.get answers: the enchantment under that key, or null. */
    public static Enchantment byKey(NamespacedKey key) {
        // Keys of the other vanilla enchantments give null here, while the server's registry knows
        // them all.
        return BY_KEY.get(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public boolean isCursed() {
        return cursed;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
