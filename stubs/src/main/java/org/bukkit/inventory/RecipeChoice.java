// Stand-in for Bukkit's RecipeChoice (no registry serves Bukkit here): what one ingredient slot accepts.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

/**
 * Unlike Bukkit's, this is not a Predicate of ItemStack and has no test().
 */
public interface RecipeChoice {

    /** Any of these materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        /**
         * Bukkit rejects an empty list or air choices; this stub takes any.
         */
        public MaterialChoice(Material... choices) {
            this.choices = List.of(choices);
        }

        public List<Material> getChoices() {
            return new ArrayList<>(choices);
        }
    }

    /** Any of these exact items. */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices = new ArrayList<>();

        public ExactChoice(ItemStack... choices) {
            for (ItemStack it : choices) {
                this.choices.add(it.clone());
            }
        }

        public List<ItemStack> getChoices() {
            List<ItemStack> out = new ArrayList<>();
            for (ItemStack it : choices) {
                out.add(it.clone());
            }
            return out;
        }
    }
}
