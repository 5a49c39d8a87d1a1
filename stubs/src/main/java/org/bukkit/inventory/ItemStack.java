// Stand-in for Bukkit's ItemStack (no registry serves Bukkit here): type, amount and a private copy of the meta.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.item.StandInMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    /** Null, or a meta with something set that nobody else holds. */
    private StandInMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy to edit: the stored meta, or a fresh one of the material's kind; null for air. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : StandInMeta.of(type);
    }

    /** Stores a copy (of this material's kind); null or an untouched meta clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        StandInMeta fresh = StandInMeta.of(type);
        if (fresh == null) {
            return false;
        }
        StandInMeta copy = fresh.adopt((StandInMeta) itemMeta);
        meta = copy.isEmpty() ? null : copy;
        return true;
    }

    /** Same type and equal meta; the amount does not count. */
    public boolean isSimilar(ItemStack other) {
        return other != null && (other == this || type == other.type && Objects.equals(meta, other.meta));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
