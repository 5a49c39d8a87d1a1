// Stand-in for the server's item meta (no registry serves Bukkit here): the plain kind; every kind is Damageable.
package standin.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInMeta implements Damageable {
    private String name;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private StandInDataContainer data = new StandInDataContainer();
    private int damage;

    StandInMeta() {
    }

    /** A fresh meta of the material's kind, or null for air and non-items. */
    public static StandInMeta of(Material type) {
        if (type == null || type.isAir() || !type.isItem()) {
            return null;
        }
        String n = type.name();
        // Kinds that the server gives their own meta, such as written books, leather armor,
        // skulls, banners and tipped arrows, get the plain meta here.
        if (n.endsWith("POTION")) {
            return new StandInPotionMeta();
        }
        if (n.endsWith("SHULKER_BOX")) {
            return new StandInBlockStateMeta(type);
        }
        if (type == Material.BUNDLE) {
            return new StandInBundleMeta();
        }
        if (type == Material.ENCHANTED_BOOK) {
            return new StandInBookMeta();
        }
        return new StandInMeta();
    }

    /**
     * A copy of {@code other} as this (fresh) meta's kind: the same kind is copied whole, another kind keeps only
     * the common part (name, lore, enchantments, flags, data, damage).
     */
    public StandInMeta adopt(StandInMeta other) {
        StandInMeta from = other.clone();
        if (from.getClass() == getClass()) {
            return from;
        }
        StandInMeta to = clone();
        to.name = from.name;
        to.lore = from.lore;
        to.enchants = from.enchants;
        to.flags = from.flags;
        to.data = from.data;
        to.damage = from.damage;
        return to;
    }

    /** Nothing set: such a meta is not kept on an item. */
    public boolean isEmpty() {
        return name == null && lore == null && enchants.isEmpty() && flags.isEmpty() && data.isEmpty() && damage == 0;
    }

    static boolean putEnchant(Map<Enchantment, Integer> map, Enchantment e, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > e.getMaxLevel())) {
            return false;
        }
        Integer old = map.put(Objects.requireNonNull(e), level);
        return old == null || old != level;
    }

    @Override
    public boolean hasDisplayName() {
        return name != null;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setDisplayName(String name) {
        this.name = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : Collections.unmodifiableList(new ArrayList<>(lore));
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return putEnchant(enchants, enchantment, level, ignoreLevelRestriction);
    }

    @Override
    public void addItemFlags(ItemFlag... flags) {
        Collections.addAll(this.flags, flags);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public StandInMeta clone() {
        try {
            StandInMeta c = (StandInMeta) super.clone();
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = EnumSet.copyOf(flags);
            c.data = data.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof StandInMeta m && Objects.equals(name, m.name)
                && Objects.equals(lore, m.lore) && enchants.equals(m.enchants) && flags.equals(m.flags)
                && data.equals(m.data) && damage == m.damage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lore, enchants, flags, data, damage);
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(", ", "meta{", "}");
        describe(j);
        return j.toString();
    }

    /** Adds the parts that are set, for toString. */
    void describe(StringJoiner j) {
        if (name != null) {
            j.add("name=" + name);
        }
        if (lore != null) {
            j.add("lore=" + lore);
        }
        if (!enchants.isEmpty()) {
            j.add("enchants=" + enchants);
        }
        if (!flags.isEmpty()) {
            j.add("flags=" + flags);
        }
        if (!data.isEmpty()) {
            j.add("data=" + data);
        }
        if (damage != 0) {
            j.add("damage=" + damage);
        }
    }
}
