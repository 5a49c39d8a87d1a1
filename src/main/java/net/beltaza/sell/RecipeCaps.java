/*
 * Derives two price bounds from the server's recipes: what each material costs to craft, and what
 * it is worth as an input to a more valuable recipe. The constructor reads every recipe into Rec
 * entries, adds the stripping, concrete and copper conversions, and then runs computeCosts.
 * computeCosts seeds a cost for every item and relaxes it through the recipes until nothing
 * changes. Materials left unresolved because they are caught in a cycle fall back to their price.
 * lowered, raised and brewingCosts only read the resulting cost map; raised works on its own copy
 * of the prices, so repeated calls give the same result.
 */
package net.beltaza.sell;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.bukkit.potion.PotionType;

/**
 * Reads every recipe the server has and derives two things for the menu:
 *
 * <ul>
 *   <li>the item's cost to craft, so a price above it can be capped;</li>
 *   <li>its worth as an input - the most a recipe that uses it is worth, so
 *       a price below that can be raised.</li>
 * </ul>
 *
 * Materials caught in a crafting cycle keep their own price as their cost.
 *
 * Potions have no recipe of their own. Their cost is built from a table of
 * brewing steps, with long and strong variants added for every potion type
 * the server knows, and splash and lingering potions adding the cost of
 * gunpowder and dragon's breath.
 *
 * Any recipe that cannot be read is counted and skipped.
 */
final class RecipeCaps {

    /**
     * One recipe: the output, how many it yields per craft, and for each ingredient slot the
     * materials that slot accepts. A conversion added by addConversions has a single slot with a
     * single material.
     */
    private record Rec(Material out, int amount, Material[][] slots) {}

    /** Base potion, ingredient, resulting potion. */
    private static final String[][] MIXES = {{"WATER", "NETHER_WART", "AWKWARD"},
            {"WATER", "FERMENTED_SPIDER_EYE", "WEAKNESS"}, {"AWKWARD", "SUGAR", "SWIFTNESS"},
            {"AWKWARD", "RABBIT_FOOT", "LEAPING"}, {"AWKWARD", "GLISTERING_MELON_SLICE", "HEALING"},
            {"AWKWARD", "SPIDER_EYE", "POISON"}, {"AWKWARD", "PUFFERFISH", "WATER_BREATHING"},
            {"AWKWARD", "MAGMA_CREAM", "FIRE_RESISTANCE"}, {"AWKWARD", "GOLDEN_CARROT", "NIGHT_VISION"},
            {"AWKWARD", "BLAZE_POWDER", "STRENGTH"}, {"AWKWARD", "GHAST_TEAR", "REGENERATION"},
            {"AWKWARD", "TURTLE_HELMET", "TURTLE_MASTER"}, {"AWKWARD", "PHANTOM_MEMBRANE", "SLOW_FALLING"},
            {"AWKWARD", "BREEZE_ROD", "WIND_CHARGED"}, {"AWKWARD", "SLIME_BLOCK", "OOZING"},
            {"AWKWARD", "COBWEB", "WEAVING"}, {"AWKWARD", "STONE", "INFESTED"},
            {"NIGHT_VISION", "FERMENTED_SPIDER_EYE", "INVISIBILITY"}, {"SWIFTNESS", "FERMENTED_SPIDER_EYE", "SLOWNESS"},
            {"LEAPING", "FERMENTED_SPIDER_EYE", "SLOWNESS"}, {"HEALING", "FERMENTED_SPIDER_EYE", "HARMING"},
            {"POISON", "FERMENTED_SPIDER_EYE", "HARMING"}};

    /** Upper bound on the rounds of every fixed-point iteration. */
    private static final int RUNDEN = 64;
    /**
     * Tolerance for comparing doubles, so that rounding noise never counts as a change and can't
     * keep an iteration going.
     */
    private static final double EPS = 1.0E-9;
    /**
     * Starting cost of a crafted material that no recipe has resolved yet; lowered and costOf
     * treat it as having no known cost.
     */
    private static final double OFFEN = Double.POSITIVE_INFINITY;

    // ------ what the menu gets -------------------------------------

    private final Map<Material, Double> prices;
    /**
     * Materials whose price may be lowered or raised here; a priced material outside this set
     * counts as priced by hand in fixed.
     */
    private final Set<Material> automatic;
    /**
     * Materials off the menu; their cost is always 0.
     */
    private final Set<Material> off;
    /**
     * Rounding precision, kept in 0..4 by the constructor.
     */
    private final int decimals;

    /**
     * Filled once by readRecipes; every later step walks this list.
     */
    private final List<Rec> recipes = new ArrayList<>();
    /**
     * Counts failed iterator calls and recipes that threw while being read; recipes skipped
     * because read returned null are not counted.
     */
    private int unreadable;

    /** Materials some recipe produces. */
    private final Set<Material> made = EnumSet.noneOf(Material.class);
    /** Crafted materials whose cost is taken from their price, e.g. because they sit in a cycle. */
    private final Set<Material> costFromPrice = EnumSet.noneOf(Material.class);
    /** What each material costs to craft. */
    private final Map<Material, Double> cost = new EnumMap<>(Material.class);

    /**
     * The order matters: computeCosts needs the recipe list, so readRecipes has to run first. The
     * maps and sets are stored as given and are read again later by lowered and raised.
     */
    RecipeCaps(Map<Material, Double> prices, Set<Material> automatic, Set<Material> off, int decimals) {
        this.prices = prices;
        this.automatic = automatic;
        this.off = off;
        // For example, a configured 7 becomes 4 and -1 becomes 0.
        this.decimals = Math.max(0, Math.min(4, decimals));

        readRecipes();
        computeCosts();
    }

    int recipeCount() {
        return recipes.size();
    }

    int unreadable() {
        return unreadable;
    }

    /**
     * Automatic prices of crafted materials held above their crafting cost,
     * mapped to that cost rounded down.
     */
    Map<Material, Double> lowered() {
        // Only materials that some recipe produces and that have a finite cost are considered. For
        // example, a price of 10 with a cost of 8.337 and two decimals maps to 8.33.
        Map<Material, Double> out = new EnumMap<>(Material.class);
        for (Material mat : automatic) {
            Double price = prices.get(mat);
            Double c = cost.get(mat);
            if (price != null && c != null && made.contains(mat) && !c.isInfinite() && c < price - EPS) {
                out.put(mat, round(c));
            }
        }
        return out;
    }

    /**
     * Automatic prices held below their worth as an input, mapped to the
     * raised price.
     *
     * <p>A material's worth is what the most valuable recipe using it pays
     * back per ingredient slot. An input that is itself crafted is worth no
     * more than its crafting cost. Raises feed into later rounds until no
     * price moves any more.
     */
    Map<Material, Double> raised() {
        // A working copy lets raises feed into later rounds without touching the caller's price
        // map.
        Map<Material, Double> work = new EnumMap<>(Material.class);
        work.putAll(prices);
        Map<Material, Double> raised = new EnumMap<>(Material.class);

        for (int i = 0; i < RUNDEN; i++) {
            Map<Material, Double> stufe = new EnumMap<>(Material.class);
            for (Rec rec : recipes) {
                // Recipes whose output PriceTable.isPotion reports are skipped entirely.
                if (PriceTable.isPotion(rec.out())) {
                    continue;
                }
                // Only inputs accepted in every slot are raised, for example nine interchangeable
                // ingots making one block. A recipe that mixes different inputs raises nothing.
                for (Material mat : madeFromOnly(rec)) {
                    // Skipping mat == out keeps a recipe whose output is also its own input from
                    // raising itself.
                    if (mat == rec.out() || !automatic.contains(mat) || !work.containsKey(mat)) {
                        continue;
                    }

                    // Inputs whose cost is taken from their price are valued
                    // on the output's original price, others on the working one.
                    Double outPrice = costFromPrice.contains(mat) ? prices.get(rec.out()) : work.get(rec.out());
                    if (outPrice == null || outPrice <= 0.0) {
                        continue;
                    }
                    // Output value per slot: an output priced 90, yielding 1, with 9 slots gives
                    // 10 per ingot.
                    double value = outPrice * rec.amount() / rec.slots().length;
                    if (made.contains(mat) && !costFromPrice.contains(mat)) {
                        // A crafted input is never raised above its own crafting cost.
                        Double floor = cost.get(mat);
                        if (floor != null && !floor.isInfinite()) {
                            value = Math.min(value, floor);
                        }
                    }
                    // When several recipes use the same input in one round, the highest value
                    // wins.
                    stufe.merge(mat, value, Math::max);
                }
            }

            boolean any = false;
            for (var e : stufe.entrySet()) {
                Material mat = e.getKey();
                // The value is rounded first, so only a raise that survives rounding counts. The
                // get can't return null here because of the containsKey check above.
                double neu = round(e.getValue());
                if (neu > work.get(mat) + EPS) {
                    work.put(mat, neu);
                    raised.put(mat, neu);
                    any = true;
                }
            }
            // A round with no raise means a fixed point was reached; otherwise the loop stops
            // after RUNDEN rounds.
            if (!any) {
                break;
            }
        }
        return raised;
    }

    /**
     * The materials allowed in every slot of a recipe. Empty as soon as two
     * slots share no material.
     */
    private static Set<Material> madeFromOnly(Rec rec) {
        // Intersects the slot sets one after another. A recipe with no slots returns an empty set,
        // because the loop never runs.
        Set<Material> common = EnumSet.noneOf(Material.class);
        boolean first = true;
        for (Material[] slot : rec.slots()) {
            Set<Material> werte = EnumSet.noneOf(Material.class);
            for (Material mat : slot) {
                werte.add(mat);
            }
            if (first) {
                common.addAll(werte);
                first = false;
            } else {
                common.retainAll(werte);
            }
            if (common.isEmpty()) {
                break;
            }
        }
        return common;
    }

    /**
     * What each potion type costs to brew, per potion material (drinkable,
     * splash, lingering). One ingredient brews three bottles.
     */
    Map<Material, Map<String, Double>> brewingCosts() {
        // A water bottle costs only the bottle.
        Map<String, Double> work = new HashMap<>();
        // Every other potion type is reached from WATER through the brewing steps.
        work.put("WATER", costOf(Material.GLASS_BOTTLE));

        // Long and strong variants only for potion types this server knows.
        Set<String> real = new HashSet<>();
        // Potion type names as this server knows them; only these get long and strong steps.
        for (PotionType type : PotionType.values()) {
            real.add(type.name());
        }

        // Copies MIXES into a mutable list so the variant steps can be appended without changing
        // the table.
        List<String[]> rungen = new ArrayList<>(List.of(MIXES));
        for (String type : real) {
            // For example, SWIFTNESS gets a redstone step to LONG_SWIFTNESS only if the server has
            // a LONG_SWIFTNESS type.
            if (real.contains("LONG_" + type)) {
                rungen.add(new String[] {type, "REDSTONE", "LONG_" + type});
            }
            if (real.contains("STRONG_" + type)) {
                rungen.add(new String[] {type, "GLOWSTONE_DUST", "STRONG_" + type});
            }
        }

        // Repeated passes let a step whose base potion was priced later in the list still resolve.
        // Keeping only the cheapest path per potion makes the result independent of the step
        // order.
        for (int i = 0; i < RUNDEN; i++) {
            boolean any = false;
            for (String[] rung : rungen) {
                Double eingang = work.get(rung[0]);
                // matchMaterial returns null for an unknown name, and that step is then skipped.
                Material stoff = Material.matchMaterial(rung[1]);
                if (eingang == null || stoff == null) {
                    continue;
                }
                // The ingredient is shared by three bottles: with a base of 0.5 and an ingredient
                // cost of 3.0, the potion costs 0.5 + 1.0 = 1.5.
                double neu = eingang + costOf(stoff) / 3.0;
                Double alt = work.get(rung[2]);
                // Only a strictly cheaper path replaces a known one.
                if (alt == null || neu < alt - EPS) {
                    work.put(rung[2], neu);
                    any = true;
                }
            }
            if (!any) {
                break;
            }
        }

        // Gunpowder and dragon's breath likewise convert three bottles at once, so each bottle
        // carries a third of their cost.
        double pulver = costOf(Material.GUNPOWDER) / 3.0;
        double atem = costOf(Material.DRAGON_BREATH) / 3.0;

        Map<String, Double> trinken = new HashMap<>();
        Map<String, Double> spritzen = new HashMap<>();
        Map<String, Double> verweilen = new HashMap<>();
        // Potion types never reached from WATER are missing from all three maps.
        for (var e : work.entrySet()) {
            trinken.put(e.getKey(), round(e.getValue()));
            spritzen.put(e.getKey(), round(e.getValue() + pulver));
            verweilen.put(e.getKey(), round(e.getValue() + pulver + atem));
        }

        Map<Material, Map<String, Double>> out = new EnumMap<>(Material.class);
        out.put(Material.POTION, trinken);
        out.put(Material.SPLASH_POTION, spritzen);
        out.put(Material.LINGERING_POTION, verweilen);
        return out;
    }

    /**
     * An unknown cost or an unresolved infinite one counts as free here.
     */
    private double costOf(Material mat) {
        Double c = cost.get(mat);
        return c == null || Double.isInfinite(c) ? 0.0 : c;
    }

    /** Rounds down to the configured decimals, at least two below 1. */
    private double round(double value) {
        // With decimals 0, the value 0.456 rounds with two steps to 0.45, while 12.9 becomes 12.
        // The 1e-6 nudge keeps values such as 0.29999999 from flooring to 0.29.
        int steps = value >= 1.0 ? decimals : Math.max(2, decimals);
        double scale = Math.pow(10, steps);
        return Math.floor(value * scale + 1.0E-6) / scale;
    }

    // ------ what each material costs to craft ----------------------

    /** Off the menu, taken from its price, or priced by hand: its cost is not derived from recipes. */
    private boolean fixed(Material mat) {
        // Once a material is in costFromPrice, it is fixed, so later relax passes never overwrite
        // the price it took.
        if (off.contains(mat) || costFromPrice.contains(mat)) {
            return true;
        }
        return prices.containsKey(mat) && !automatic.contains(mat);
    }

    /**
     * The costs come from repeated relaxation: each crafted output keeps the cheapest per-unit
     * cost found over all its recipes, and cycles are settled in a second pass.
     */
    private void computeCosts() {
        for (Rec rec : recipes) {
            made.add(rec.out());
        }

        // Turned-off materials cost nothing, other fixed ones take their price, crafted ones start
        // at infinity until a recipe lowers them, and everything else takes its price.
        for (Material mat : Material.values()) {
            // Legacy and non-item materials get no entry, so relax never assigns their recipes a
            // cost.
            if (mat.isLegacy() || !mat.isItem()) {
                continue;
            }
            Double price = prices.get(mat);
            if (off.contains(mat)) {
                cost.put(mat, 0.0);
            } else if (fixed(mat)) {
                cost.put(mat, price);
            } else if (made.contains(mat)) {
                // Infinity ensures any recipe that resolves counts as cheaper.
                cost.put(mat, OFFEN);
            } else {
                // A raw material without a price costs nothing.
                cost.put(mat, price == null ? 0.0 : price);
            }
        }

        relax();

        // Crafted materials still at infinity had no recipe resolved.
        Set<Material> haengend = EnumSet.noneOf(Material.class);
        // Anything still infinite depends, through every recipe, on an input that was never
        // resolved.
        for (Material mat : made) {
            Double c = cost.get(mat);
            if (c != null && Double.isInfinite(c)) {
                haengend.add(mat);
            }
        }
        if (haengend.isEmpty()) {
            return;
        }

        // Which unresolved materials each unresolved material is made from.
        Map<Material, Set<Material>> nimmt = new EnumMap<>(Material.class);
        for (Rec rec : recipes) {
            if (!haengend.contains(rec.out())) {
                continue;
            }
            Set<Material> zutaten = nimmt.computeIfAbsent(rec.out(), k -> EnumSet.noneOf(Material.class));
            for (Material[] slot : rec.slots()) {
                for (Material mat : slot) {
                    if (haengend.contains(mat)) {
                        zutaten.add(mat);
                    }
                }
            }
        }

        // Materials in a cycle take their price as cost, then the rest is relaxed again.
        for (Material mat : haengend) {
            // Only materials that can reach themselves take their price here. Materials that
            // merely depend on a cycle are left for the relax pass below.
            if (inCircle(mat, nimmt)) {
                costFromPrice.add(mat);
            }
        }
        // With cycle members now fixed at their price, the second relax can resolve the materials
        // built from them.
        for (Material mat : costFromPrice) {
            Double price = prices.get(mat);
            cost.put(mat, price == null ? 0.0 : price);
        }
        relax();

        // Whatever is still unresolved takes its price as well.
        for (Material mat : haengend) {
            if (Double.isInfinite(cost.get(mat))) {
                Double price = prices.get(mat);
                cost.put(mat, price == null ? 0.0 : price);
                costFromPrice.add(mat);
            }
        }
    }

    /** Whether start can reach itself through the inputs map. */
    private static boolean inCircle(Material start, Map<Material, Set<Material>> nimmt) {
        // Depth-first search from start's inputs. The seen set stops endless looping on other
        // cycles, and start is never added to it, so reaching it again returns true.
        Set<Material> seen = EnumSet.noneOf(Material.class);
        List<Material> todo = new ArrayList<>(nimmt.getOrDefault(start, Set.of()));
        while (!todo.isEmpty()) {
            Material mat = todo.remove(todo.size() - 1);
            if (mat == start) {
                return true;
            }
            if (seen.add(mat)) {
                todo.addAll(nimmt.getOrDefault(mat, Set.of()));
            }
        }
        return false;
    }

    /**
     * Lower costs through recipes until they stop moving, bounded by
     * {@link #RUNDEN} rounds.
     */
    private void relax() {
        // Each pass lets costs lowered in the previous pass flow one recipe further. A chain
        // deeper than RUNDEN steps may therefore stay partly unresolved.
        for (int i = 0; i < RUNDEN; i++) {
            boolean changed = false;
            for (Rec rec : recipes) {
                if (fixed(rec.out())) {
                    continue;
                }
                // Per-unit cost: two planks at 0.25 each making 4 sticks gives 0.5 / 4 = 0.125 per
                // stick. An infinite input keeps the result infinite, so it never wins.
                double per = inputs(rec) / rec.amount();
                // Only a strictly cheaper recipe counts.
                Double best = cost.get(rec.out());
                // An output with no entry in the cost map, such as a legacy material, is skipped.
                if (best != null && per < best - EPS) {
                    cost.put(rec.out(), per);
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    /**
     * Each slot costs its cheapest accepted material, with no known cost counting as 0; the slot
     * costs are then summed.
     */
    private double inputs(Rec rec) {
        double total = 0.0;
        for (Material[] slot : rec.slots()) {
            double cheapest = Double.POSITIVE_INFINITY;
            for (Material mat : slot) {
                Double c = cost.get(mat);
                cheapest = Math.min(cheapest, c == null ? 0.0 : c);
            }
            total += cheapest;
        }
        return total;
    }

    // ------ the recipes --------------------------------------------

    private void readRecipes() {
        Iterator<Recipe> it;
        int failures;
        try {
            // If the iterator itself can't be obtained, this counts once and returns, and the
            // conversions are not added either.
            it = Bukkit.recipeIterator();
            failures = 0;
        } catch (RuntimeException e) {
            unreadable++;
            return;
        }

        // A broken entry may throw on every call, so give up after too
        // many failures in a row.
        while (true) {
            Recipe recipe;
            try {
                if (!it.hasNext()) {
                    break;
                }
                recipe = it.next();
                // Resetting after every success means only consecutive failures count: the 51st
                // failure in a row ends the reading.
                failures = 0;
            } catch (RuntimeException e) {
                unreadable++;
                if (++failures > 50) {
                    break;
                }
                continue;
            }
            try {
                Rec rec = read(recipe);
                if (rec != null) {
                    recipes.add(rec);
                }
            } catch (RuntimeException e) {
                unreadable++;
            }
        }
        // The conversions are appended after the server's recipes, so they apply only to a
        // successful read.
        addConversions();
    }

    /**
     * One-to-one conversions the server has no recipe for: stripping,
     * concrete powder to concrete, and copper weathering.
     */
    private void addConversions() {
        for (Material mat : Material.values()) {
            if (mat.isLegacy() || !mat.isItem()) {
                continue;
            }
            String name = mat.name();
            Material from = null;
            if (name.startsWith("STRIPPED_")) {
                // For example, STRIPPED_OAK_LOG comes from OAK_LOG and WHITE_CONCRETE comes from
                // WHITE_CONCRETE_POWDER.
                from = item(name.substring("STRIPPED_".length()));
            } else if (name.endsWith("_CONCRETE")) {
                from = item(name + "_POWDER");
            } else if (name.startsWith("EXPOSED_")) {
                // For example, EXPOSED_COPPER resolves through item to COPPER or COPPER_BLOCK, and
                // WEATHERED_CUT_COPPER comes from EXPOSED_CUT_COPPER, which chains the stages.
                from = item(name.substring("EXPOSED_".length()));
            } else if (name.startsWith("WEATHERED_")) {
                from = item("EXPOSED_" + name.substring("WEATHERED_".length()));
            } else if (name.startsWith("OXIDIZED_")) {
                from = item("WEATHERED_" + name.substring("OXIDIZED_".length()));
            }
            if (from != null) {
                recipes.add(new Rec(mat, 1, new Material[][] {{from}}));
            }
        }
    }

    /**
     * Tries the name as given, then with _BLOCK appended; it returns null unless one of them is an
     * item.
     */
    private static Material item(String name) {
        Material mat = Material.getMaterial(name);
        if (mat == null || !mat.isItem()) {
            mat = Material.getMaterial(name + "_BLOCK");
        }
        return mat == null || !mat.isItem() ? null : mat;
    }

    private static Rec read(Recipe recipe) {
        ItemStack result = recipe.getResult();
        // Results that are air or have a zero amount are rejected before any slot is read.
        if (result == null || result.getType().isAir() || result.getAmount() < 1) {
            return null;
        }
        // Results carrying item meta are skipped.
        if (result.hasItemMeta()) {
            return null;
        }

        List<RecipeChoice> slots = new ArrayList<>();

        // Walks the shape row by row. Characters with no choice, such as spaces, add no slot.
        if (recipe instanceof ShapedRecipe shaped) {
            Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
            for (String row : shaped.getShape()) {
                for (char key : row.toCharArray()) {
                    RecipeChoice choice = choices.get(key);
                    if (choice != null) {
                        slots.add(choice);
                    }
                }
            }
        } else if (recipe instanceof ShapelessRecipe shapeless) {
            slots.addAll(shapeless.getChoiceList());
        } else if (recipe instanceof StonecuttingRecipe stonecut) {
            slots.add(stonecut.getInputChoice());
        } else if (recipe instanceof CookingRecipe<?> cooking) {
            slots.add(cooking.getInputChoice());
        } else {
            // Any other recipe type is not read.
            return null;
        }

        if (slots.isEmpty()) {
            return null;
        }

        // One slot with an unreadable choice or no options rejects the whole recipe.
        Material[][] options = new Material[slots.size()][];
        for (int i = 0; i < options.length; i++) {
            Material[] opts = options(slots.get(i));
            if (opts == null || opts.length == 0) {
                return null;
            }
            options[i] = opts;
        }

        return new Rec(result.getType(), result.getAmount(), options);
    }

    private static Material[] options(RecipeChoice choice) {
        if (choice instanceof RecipeChoice.MaterialChoice mc) {
            return mc.getChoices().toArray(new Material[0]);
        }
        // Exact choices are reduced to their item types, so item meta on an ingredient is ignored.
        if (choice instanceof RecipeChoice.ExactChoice ec) {
            List<ItemStack> items = ec.getChoices();
            Material[] out = new Material[items.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = items.get(i).getType();
            }
            return out;
        }
        return null;
    }
}
