// Stand-in for the server's potion meta (no registry serves Bukkit here).
package standin.item;

import java.util.Objects;
import java.util.StringJoiner;

import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

final class StandInPotionMeta extends StandInMeta implements PotionMeta {
    /**
     * Only the base type is kept; Bukkit's potion meta also holds custom effects and a color.
     */
    private PotionType base;

    @Override
    public PotionType getBasePotionType() {
        return base;
    }

    @Override
    public void setBasePotionType(PotionType type) {
        base = type;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && base == null;
    }

    @Override
    public StandInPotionMeta clone() {
        return (StandInPotionMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && base == ((StandInPotionMeta) o).base;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(base);
    }

    @Override
    void describe(StringJoiner j) {
        super.describe(j);
        if (base != null) {
            j.add("potion=" + base);
        }
    }
}
