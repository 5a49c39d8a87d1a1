// Stand-in for Bukkit's ShapedRecipe (no registry serves Bukkit here): rows of keys, each key an ingredient.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> choices = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /**
     * Bukkit checks for 1 to 3 rows, each 1 to 3 characters and all the same length; this stub
     * takes any rows.
     */
    public ShapedRecipe shape(String... shape) {
        rows = shape.clone();
        return this;
    }

    /**
     * Bukkit requires the key to appear in the shape; this stub accepts any key.
     */
    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        choices.put(key, ingredient);
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    /** The ingredient of every key; keys without one (such as ' ') are absent. */
    public Map<Character, RecipeChoice> getChoiceMap() {
        return new HashMap<>(choices);
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
