// Stand-in for the server's recipe list (no registry serves Bukkit here): some real vanilla recipes among the stand-in's materials.
package standin.item;

import static org.bukkit.Material.*;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.StonecuttingRecipe;

public final class Recipes {
    private Recipes() {
    }

    /** A new list each call; Bukkit.recipeIterator() iterates it. */
    public static List<Recipe> all() {
        // Vanilla's oak planks take any oak log or wood, and its stick, chest and crafting table
        // take any planks, but here only the listed oak materials count.
        return List.of(
                shaped("stone_slab", STONE_SLAB, 6, Map.of('#', STONE), "###"),
                shaped("stone_bricks", STONE_BRICKS, 4, Map.of('#', STONE), "##", "##"),
                shaped("glass_pane", GLASS_PANE, 16, Map.of('#', GLASS), "###", "###"),
                shaped("iron_bars", IRON_BARS, 16, Map.of('#', IRON_INGOT), "###", "###"),
                shaped("iron_block", IRON_BLOCK, 1, Map.of('#', IRON_INGOT), "###", "###", "###"),
                shapeless("iron_ingot_from_iron_block", IRON_INGOT, 9, IRON_BLOCK),
                shapeless("iron_nugget", IRON_NUGGET, 9, IRON_INGOT),
                shaped("gold_block", GOLD_BLOCK, 1, Map.of('#', GOLD_INGOT), "###", "###", "###"),
                shapeless("gold_ingot_from_gold_block", GOLD_INGOT, 9, GOLD_BLOCK),
                shapeless("gold_nugget", GOLD_NUGGET, 9, GOLD_INGOT),
                shapeless("bone_meal", BONE_MEAL, 3, BONE),
                shaped("bone_block", BONE_BLOCK, 1, Map.of('#', BONE_MEAL), "###", "###", "###"),
                shapeless("bone_meal_from_bone_block", BONE_MEAL, 9, BONE_BLOCK),
                shaped("dried_kelp_block", DRIED_KELP_BLOCK, 1, Map.of('#', DRIED_KELP), "###", "###", "###"),
                shapeless("dried_kelp", DRIED_KELP, 9, DRIED_KELP_BLOCK),
                shaped("slime_block", SLIME_BLOCK, 1, Map.of('#', SLIME_BALL), "###", "###", "###"),
                shapeless("slime_ball", SLIME_BALL, 9, SLIME_BLOCK),
                shaped("glass_bottle", GLASS_BOTTLE, 3, Map.of('#', GLASS), "# #", " # "),
                shaped("bread", BREAD, 1, Map.of('#', WHEAT), "###"),
                shaped("stick", STICK, 4, Map.of('#', OAK_PLANKS), "#", "#"),
                new ShapelessRecipe(key("oak_planks"), new ItemStack(OAK_PLANKS, 4))
                        .addIngredient(new RecipeChoice.MaterialChoice(OAK_LOG, STRIPPED_OAK_LOG)),
                shaped("chest", CHEST, 1, Map.of('#', OAK_PLANKS), "###", "# #", "###"),
                shaped("crafting_table", CRAFTING_TABLE, 1, Map.of('#', OAK_PLANKS), "##", "##"),
                shaped("hopper", HOPPER, 1, Map.of('I', IRON_INGOT, 'C', CHEST), "I I", "ICI", " I "),
                shapeless("sugar_from_sugar_cane", SUGAR, 1, SUGAR_CANE),
                shaped("paper", PAPER, 3, Map.of('#', SUGAR_CANE), "###"),
                shapeless("blaze_powder", BLAZE_POWDER, 2, BLAZE_ROD),
                shapeless("magma_cream", MAGMA_CREAM, 1, BLAZE_POWDER, SLIME_BALL),
                shaped("golden_carrot", GOLDEN_CARROT, 1, Map.of('#', GOLD_NUGGET, 'X', CARROT), "###", "#X#", "###"),
                shaped("glistering_melon_slice", GLISTERING_MELON_SLICE, 1, Map.of('#', GOLD_NUGGET, 'X', MELON_SLICE),
                        "###", "#X#", "###"),
                smelt("stone", COBBLESTONE, STONE, 0.1f),
                smelt("glass", SAND, GLASS, 0.1f),
                smelt("dried_kelp_from_smelting", KELP, DRIED_KELP, 0.1f),
                smelt("iron_ingot_from_smelting_raw_iron", RAW_IRON, IRON_INGOT, 0.7f),
                smelt("iron_ingot_from_smelting_iron_ore", IRON_ORE, IRON_INGOT, 0.7f),
                smelt("baked_potato", POTATO, BAKED_POTATO, 0.35f),
                smelt("cooked_beef", BEEF, COOKED_BEEF, 0.35f),
                smelt("brick", CLAY_BALL, BRICK, 0.3f),
                new StonecuttingRecipe(key("stone_slab_from_stone_stonecutting"), new ItemStack(STONE_SLAB, 2),
                        new RecipeChoice.MaterialChoice(STONE)),
                new StonecuttingRecipe(key("stone_bricks_from_stone_stonecutting"), new ItemStack(STONE_BRICKS, 1),
                        new RecipeChoice.MaterialChoice(STONE)));
    }

    private static NamespacedKey key(String id) {
        return NamespacedKey.minecraft(id);
    }

    private static ShapedRecipe shaped(String id, Material out, int amount, Map<Character, Material> keys, String... rows) {
        ShapedRecipe r = new ShapedRecipe(key(id), new ItemStack(out, amount)).shape(rows);
        keys.forEach((k, m) -> r.setIngredient(k, new RecipeChoice.MaterialChoice(m)));
        return r;
    }

    private static ShapelessRecipe shapeless(String id, Material out, int amount, Material... in) {
        ShapelessRecipe r = new ShapelessRecipe(key(id), new ItemStack(out, amount));
        for (Material m : in) {
            r.addIngredient(new RecipeChoice.MaterialChoice(m));
        }
        return r;
    }

    private static FurnaceRecipe smelt(String id, Material in, Material out, float xp) {
        return new FurnaceRecipe(key(id), new ItemStack(out), new RecipeChoice.MaterialChoice(in), xp, 200);
    }
}
