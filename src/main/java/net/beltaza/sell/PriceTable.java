package net.beltaza.sell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/**
 * The price list from {@code prices.yml} as one object, with its sorted views: all items from
 * lowest to highest, from highest to lowest, and alphabetically, plus each category's items sorted
 * by price.
 *
 * <p>The views are rebuilt completely with every (re)load and then not changed again, so they are
 * not sorted anew for every click and their order stays the same between clicks.
 */
public final class PriceTable {

    /** Base prices per Material. */
    private final Map<Material, Double> prices = new EnumMap<>(Material.class);

    /** Category of each sellable Material. */
    private final Map<Material, SellCategory> categories = new EnumMap<>(Material.class);

    /** Categories by id, in order from the YAML. */
    private final Map<String, SellCategory> byId = new LinkedHashMap<>();

    /** The sorted views, immutable and built anew per load. */
    private final Map<SortMode, List<Material>> views = new EnumMap<>(SortMode.class);

    /** Materials that got into the table by auto-pricing rather than by being listed in a category. */
    private final Set<Material> automatic = EnumSet.noneOf(Material.class);

    /**
     * The items listed with a price of 0 or below - turned off, so auto-pricing does not add them
     * back. A price above 0 in {@code prices.yml} puts them back.
     */
    private final Set<Material> off = EnumSet.noneOf(Material.class);

    /**
     * Per potion item, what each brewed potion type costs in ingredients - the cap for that
     * potion's price, from {@code RecipeCaps.brewingCosts()}.
     */
    private final Map<Material, Map<String, Double>> brewed = new EnumMap<>(Material.class);

    /** The multiplier from {@code settings.yml} every price is multiplied by; 1.0 changes nothing. */
    private double factor = 1.0;

    /** Potion types that are only a filled bottle, not a brewed effect. */
    private static final Set<String> BASE_POTIONS = Set.of("WATER", "AWKWARD", "MUNDANE", "THICK");

    /**
     * An unpriced material reads as 0.0, the same as a worthless one.
     */
    public double price(final Material material) {
        final Double p = prices.get(material);
        return p == null ? 0.0 : p;
    }

    /**
     * Whether a material is one of the three potion items - {@link #price} alone cannot tell the
     * effect apart, because a potion is {@code POTION} no matter which effect it has.
     */
    public static boolean isPotion(final Material material) {
        return material == Material.POTION || material == Material.SPLASH_POTION
                || material == Material.LINGERING_POTION;
    }

    /**
     * What a concrete potion is worth: the price of its item, but a potion without a brewed effect
     * pays at most a glass bottle, and a brewed potion at most its ingredient cost where one is
     * known.
     */
    public double potionPrice(final Material material, final PotionMeta meta) {
        final double full = price(material);
        // An unpriced or zero-priced potion item pays nothing, whatever its effect.
        if (full <= 0.0) {
            return 0.0;
        }
        final PotionType base = meta == null ? null : meta.getBasePotionType();
        // A potion without meta or with only a filled-bottle type is worth no more than
        // GLASS_BOTTLE. If the bottle has no price, that cap is 0.
        if (base == null || BASE_POTIONS.contains(base.name())) {
            return Math.min(full, price(Material.GLASS_BOTTLE));
        }
        final Map<String, Double> types = brewed.get(material);
        final Double brew = types == null ? null : types.get(base.name());
        // If no brewing cost is known for this effect, the full item price applies.
        return brew == null ? full : Math.min(full, brew);
    }

    public boolean hasPrice(final Material material) {
        return prices.containsKey(material);
    }

    public SellCategory categoryOf(final Material material) {
        return categories.get(material);
    }

    public SellCategory category(final String id) {
        // Ids are stored lowercased, so a lookup with any casing finds the category.
        return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<SellCategory> allCategories() {
        return byId.values();
    }

    /** The prepared list for a view - immutable until the next load. */
    public List<Material> view(final SortMode mode) {
        // This returns an empty list before the first load and after a load that stopped early.
        return views.getOrDefault(mode, List.of());
    }

    public int size() {
        return prices.size();
    }

    /** The multiplier from {@code settings.yml} every price in the table has been multiplied by. */
    public double factor() {
        return factor;
    }

    /** Divides the price factor out of a price again; at 1.0 the number goes back unchanged. */
    public double withoutFactor(final double price) {
        // This is an exact comparison, so only the unchanged default skips the division.
        return factor == 1.0 ? price : price / factor;
    }

    /**
     * Reads {@code selling.price-factor} from {@code settings.yml}. A missing key is 1.0; anything
     * that is not a finite number above 0 is reported and replaced by 1.0.
     *
     * @param logger used for the warning on an invalid number; may be null
     */
    public static double readFactor(final YamlConfiguration yaml, final Logger logger) {
        final Object raw = yaml.get("selling.price-factor");
        if (raw == null) {
            return 1.0;
        }
        final double value;
        if (raw instanceof Number n) {
            value = n.doubleValue();
        } else {
            double parsed;
            try {
                parsed = Double.parseDouble(String.valueOf(raw).trim());
            } catch (NumberFormatException broken) {
                parsed = Double.NaN; // not a number - rejected below
            }
            value = parsed;
        }
        // The negated comparison also rejects NaN, because every comparison with NaN is false. So
        // an unparsable string, 0, negatives and NaN all end up here, and infinity is caught
        // separately.
        if (!(value > 0.0) || Double.isInfinite(value)) {
            if (logger != null) {
                logger.warning("selling.price-factor in settings.yml is '" + raw + "' - it has to "
                        + "be a number above 0 (1.0 leaves the prices as they are). Using 1.0.");
            }
            return 1.0;
        }
        return value;
    }

    /**
     * Reads {@code prices.yml} and rebuilds categories, prices and views from scratch.
     *
     * <p>Unknown material names are counted and skipped, then reported in one warning.
     *
     * @param moneyDecimals the money decimals, passed on to {@code RecipeCaps} to round the recipe caps
     * @param priceFactor   the multiplier applied to every price after all caps, as {@link
     *                      #readFactor} delivers it
     */
    public void load(final YamlConfiguration yaml, final Logger logger, final int moneyDecimals,
                     final double priceFactor) {
        prices.clear();
        categories.clear();
        byId.clear();
        views.clear();
        automatic.clear();
        off.clear();
        brewed.clear();
        factor = 1.0; // an aborted load must not keep the previous factor

        final List<String> unknown = new ArrayList<>();
        final ConfigurationSection categoriesSection = yaml.getConfigurationSection("categories");
        if (categoriesSection == null) {
            logger.severe("prices.yml has no `categories:` section - nothing can be sold.");
            return;
        }

        final Map<SellCategory, List<Material>> itemsByCategory = new LinkedHashMap<>();

        for (final String rawId : categoriesSection.getKeys(false)) {
            final ConfigurationSection c = categoriesSection.getConfigurationSection(rawId);
            if (c == null) {
                continue;
            }
            final String id = rawId.toLowerCase(Locale.ROOT);
            // A missing, unknown or non-item icon falls back to STONE.
            final Material icon = material(c.getString("icon", "STONE"));
            // -1 stands for a missing menu-slot.
            final int slot = c.getInt("menu-slot", -1);
            final SellCategory category = new SellCategory(
                    id,
                    c.getString("display-name", rawId.toUpperCase(Locale.ROOT)),
                    c.getString("color", "&f"),
                    c.getString("noun", id),
                    icon == null || !icon.isItem() ? Material.STONE : icon,
                    slot
            );
            byId.put(id, category);
            itemsByCategory.put(category, new ArrayList<>());

            final ConfigurationSection items = c.getConfigurationSection("items");
            if (items == null) {
                continue;
            }
            for (final String materialName : items.getKeys(false)) {
                final Material item = material(materialName);
                if (item == null || !item.isItem()) { // air and the like are not sellable
                    unknown.add(materialName);
                    continue;
                }
                final double value = items.getDouble(materialName);
                if (value <= 0.0) {
                    // Price 0 or below = switched off, unless an earlier entry already priced it.
                    if (!prices.containsKey(item)) {
                        // Being in off is what keeps autoPrice from adding the item back. register
                        // removes it again if a later category lists it with a positive price.
                        off.add(item);
                    }
                    continue;
                }
                register(item, value, category, itemsByCategory);
            }
        }

        // Auto-pricing afterwards - the items already priced win.
        if (yaml.getBoolean("auto-pricing.enabled", true)) {
            autoPrice(yaml, itemsByCategory, logger);
        }

        // Cap or raise prices by recipes.
        capByRecipes(itemsByCategory, logger, moneyDecimals);

        // The settings factor as the very last step, after all caps.
        applyFactor(priceFactor);

        // Only now are the final views built.
        buildViews(itemsByCategory);

        if (!unknown.isEmpty()) {
            // At most the first six unknown names are listed, and Math.min keeps subList inside
            // shorter lists.
            logger.warning("prices.yml: " + unknown.size() + " unknown item name"
                    + "(s) skipped, first few: " + String.join(", ", unknown.subList(0, Math.min(6, unknown.size()))));
        }
        final String factorNote = factor == 1.0 ? "."
                : ", every price times selling.price-factor "
                + BigDecimal.valueOf(factor).stripTrailingZeros().toPlainString() + ".";
        logger.info("Prices loaded: " + prices.size() + " items in " + byId.size() + " categories" + factorNote);
    }

    /**
     * Stores the factor and multiplies every price and every brewing cost by it. At 1.0 nothing
     * is touched.
     */
    private void applyFactor(final double factor) {
        this.factor = factor;
        // At exactly 1.0 the stored prices stay bit-for-bit as loaded.
        if (factor == 1.0) {
            return;
        }
        prices.replaceAll((material, value) -> scaled(value, factor));
        brewed.replaceAll((material, types) -> {
            final Map<String, Double> scaled = new HashMap<>();
            types.forEach((type, value) -> scaled.put(type, scaled(value, factor)));
            return scaled;
        });
    }

    /** {@code value * factor}, multiplied in {@code BigDecimal} to avoid binary rounding noise. */
    private static double scaled(final double value, final double factor) {
        // BigDecimal.valueOf goes through the shortest decimal string of each double. For example,
        // 0.1 times 3 gives 0.3 here, where plain double multiplication gives 0.30000000000000004.
        return BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(factor)).doubleValue();
    }

    private void register(final Material material, final double value, final SellCategory category,
                          final Map<SellCategory, List<Material>> itemsByCategory) {
        if (prices.containsKey(material)) {
            return; // first definition wins
        }
        prices.put(material, value);
        categories.put(material, category);
        // This never returns null, because every category in byId got a list in itemsByCategory when
        // it was read, and rules only resolve to categories from byId.
        itemsByCategory.get(category).add(material);
        off.remove(material); // priced here - then it is not turned off
    }

    /**
     * Applies the recipe checks from {@code RecipeCaps}: lowered prices replace the old ones (a
     * price of 0 or below removes the item from the sale), raised prices are taken over, and the
     * brewing costs are kept for {@link #potionPrice}. Logs a summary with a few examples.
     */
    private void capByRecipes(final Map<SellCategory, List<Material>> itemsByCategory, final Logger logger,
                              final int moneyDecimals) {
        // This runs after auto-pricing, so automatic and off are complete when RecipeCaps is built
        // from them.
        final RecipeCaps recipes = new RecipeCaps(prices, automatic, off, moneyDecimals);
        final Map<Material, Double> capped = recipes.lowered();
        int removed = 0;
        final List<String> names = new ArrayList<>();
        for (final Map.Entry<Material, Double> entry : capped.entrySet()) {
            final Material material = entry.getKey();
            // A removed item is taken out of prices, categories, automatic and its category list
            // together, so no view or menu keeps a material that has no price. It is not added to
            // off.
            if (entry.getValue() <= 0.0) {
                // Worth nothing - it disappears from the sale altogether.
                final SellCategory category = categories.remove(material);
                prices.remove(material);
                automatic.remove(material);
                if (category != null) {
                    itemsByCategory.get(category).remove(material);
                }
                removed++;
            } else {
                prices.put(material, entry.getValue());
            }
        }
        // A few examples for the log, if they were lowered.
        final Material[] examples = {Material.STONE_SLAB, Material.GLASS_PANE, Material.IRON_BARS};
        for (final Material example : examples) {
            if (capped.containsKey(example)) {
                final double value = capped.get(example);
                names.add(example.name().toLowerCase(Locale.ROOT).replace('_', ' ') + " "
                        + (value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value)));
            }
        }
        final Map<Material, Double> raised = recipes.raised();
        // This runs after the lowered values were applied, so for a material in both maps the
        // raised value is the one that stays.
        prices.putAll(raised);
        final Material[] raisedExamples = {Material.DRIED_KELP_BLOCK, Material.BONE_BLOCK, Material.SLIME_BLOCK};
        final List<String> raisedNames = new ArrayList<>();
        for (final Material example : raisedExamples) {
            if (raised.containsKey(example)) {
                final double value = raised.get(example);
                raisedNames.add(example.name().toLowerCase(Locale.ROOT).replace('_', ' ') + " "
                        + (value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value)));
            }
        }
        // The cap every brewed potion is looked up against in potionPrice.
        brewed.putAll(recipes.brewingCosts());
        if (logger != null) {
            logger.info("Recipe check: " + capped.size() + " auto-priced items lowered to their share"
                    + " of what they are crafted from" + (names.isEmpty() ? "" : " (" + String.join(", ", names) + ")")
                    + (removed > 0 ? ", " + removed + " of them not worth a cent and no longer sellable" : "")
                    + "; " + raised.size() + " raised to what they turn into on their own"
                    + (raisedNames.isEmpty() ? "" : " (" + String.join(", ", raisedNames) + ")")
                    + ". Water bottles pay at most a glass bottle, brewed potions at most their ingredients. "
                    + recipes.recipeCount() + " recipes read"
                    + (recipes.unreadable() > 0 ? ", " + recipes.unreadable() + " unreadable and skipped" : "") + ".");
        }
    }

    private void autoPrice(final YamlConfiguration yaml, final Map<SellCategory, List<Material>> itemsByCategory,
                           final Logger logger) {
        final double fallback = yaml.getDouble("auto-pricing.default-price", 1.0);
        SellCategory defaultCategory = category(yaml.getString("auto-pricing.default-category", ""));
        if (defaultCategory == null && !byId.isEmpty()) {
            // The fallback is the first category in YAML order. An absent key reads as empty and
            // also ends up here, together with the warning.
            defaultCategory = byId.values().iterator().next();
            logger.warning("auto-pricing.default-category is not a category - using '" + defaultCategory.id() + "'.");
        }
        if (defaultCategory == null) {
            return; // no categories -> we cannot auto-price either
        }

        final List<String> neverSell = lower(yaml.getStringList("auto-pricing.never-sell"));
        // `light` is matched as the exact LIGHT block name, not as a word in other names.
        final List<String> neverSellExact = new ArrayList<>();
        // This runs after lower(), so "Light" or "LIGHT" in the YAML is treated the same as
        // "light".
        entschaerfeLight(neverSell, neverSellExact, logger);
        final List<Rule> rules = new ArrayList<>();
        for (final Map<?, ?> raw : yaml.getMapList("auto-pricing.rules")) {
            final Object containsRaw = raw.get("contains");
            final List<String> contains = new ArrayList<>();
            if (containsRaw instanceof List<?> list) {
                for (final Object entry : list) {
                    contains.add(String.valueOf(entry).toLowerCase(Locale.ROOT));
                }
            } else if (containsRaw != null) {
                contains.add(String.valueOf(containsRaw).toLowerCase(Locale.ROOT));
            }
            if (contains.isEmpty()) {
                continue;
            }
            // Only a YAML number is accepted as a price. A quoted value falls back to the default
            // price.
            final double price = raw.get("price") instanceof Number n ? n.doubleValue() : fallback;
            // A missing or unknown category sends the rule's items to the default category.
            final SellCategory category = category(raw.get("category") == null ? null : String.valueOf(raw.get("category")));
            rules.add(new Rule(contains, price, category == null ? defaultCategory : category));
        }

        int added = 0;
        for (final Material material : Material.values()) {
            // Legacy constants, air, non-items and anything already priced by a category are never
            // auto-priced.
            if (material.isLegacy() || material.isAir() || !material.isItem() || prices.containsKey(material)) {
                continue;
            }
            // Deliberately turned-off items stay off.
            if (off.contains(material)) {
                continue;
            }
            final String name = material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
            boolean ignored = false;
            // Words are matched as substrings of the name with spaces for underscores, so a word
            // such as "glass pane" also hits "white stained glass pane".
            for (final String word : neverSell) {
                if (name.contains(word)) {
                    ignored = true;
                    break;
                }
            }
            if (!ignored) {
                for (final String exact : neverSellExact) {
                    if (name.equals(exact)) {
                        ignored = true;
                        break;
                    }
                }
            }
            if (ignored) {
                continue;
            }
            boolean placed = false;
            // Rules are tried in YAML order. The first rule with any matching word decides the
            // price and category.
            for (final Rule rule : rules) {
                for (final String word : rule.contains) {
                    if (name.contains(word)) {
                        register(material, rule.price, rule.category, itemsByCategory);
                        automatic.add(material);
                        added++;
                        placed = true;
                        break;
                    }
                }
                if (placed) {
                    break;
                }
            }
            if (!placed && fallback > 0.0) { // 0/negative = no fallback catch-all
                register(material, fallback, defaultCategory, itemsByCategory);
                automatic.add(material);
                added++;
            }
        }
        logger.info("Auto-pricing added " + added + " items.");
    }

    /**
     * Builds all views from the registered prices. Equal prices are ordered alphabetically so the
     * order is reproducible; each category's items are sorted from highest to lowest price.
     */
    private void buildViews(final Map<SellCategory, List<Material>> itemsByCategory) {
        // Underscores become spaces before comparing, and space sorts before every letter. For
        // example, STONE_SLAB then comes before STONECUTTER, whereas with '_' it would come after.
        final Comparator<Material> letters = Comparator.comparing(m -> m.name().replace('_', ' '));
        final Comparator<Material> byPrice = Comparator
                .comparingDouble((Material m) -> prices.getOrDefault(m, 0.0))
                .thenComparing(letters);

        final List<Material> lowest = new ArrayList<>(prices.keySet());
        lowest.sort(byPrice);
        // HIGHEST is LOWEST reversed, not sorted separately, so items with equal prices appear in
        // reverse alphabetical order there.
        final List<Material> highest = new ArrayList<>(lowest);
        Collections.reverse(highest);
        final List<Material> alphabetical = new ArrayList<>(prices.keySet());
        alphabetical.sort(letters);

        views.put(SortMode.LOWEST, Collections.unmodifiableList(lowest));
        views.put(SortMode.HIGHEST, Collections.unmodifiableList(highest));
        views.put(SortMode.ALPHABETICAL, Collections.unmodifiableList(alphabetical));

        for (final Map.Entry<SellCategory, List<Material>> entry : itemsByCategory.entrySet()) {
            final List<Material> items = entry.getValue();
            // The category's list is sorted in place, highest price first, and this same list is
            // handed to the category.
            items.sort(byPrice.reversed());
            entry.getKey().setItems(items);
        }
    }

    private static Material material(final String name) {
        // Names are trimmed and uppercased, so "oak_log" and " OAK_LOG " resolve the same way.
        return name == null || name.isBlank() ? null : Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
    }

    /** One pricing rule from {@code auto-pricing.rules} - what it looks for is already lowercase. */
    private record Rule(List<String> contains, double price, SellCategory category) {}

    /**
     * Moves the entry `light` from the never-sell words into the exact-name list, if it is there,
     * and logs a note about it.
     */
    private static void entschaerfeLight(final List<String> neverSell, final List<String> neverSellExact,
                                         final Logger logger) {
        // List.remove takes out one occurrence only. Further "light" entries stay in the list as
        // substring words.
        if (!neverSell.remove("light")) {
            return; // not on the list - nothing to change
        }
        neverSellExact.add("light");
        if (logger != null) {
            logger.info("auto-pricing.never-sell: 'light' is read as the LIGHT block only. Matched "
                    + "as a word it also blocked light blue and light gray items, lightning rods, "
                    + "froglights and the daylight detector - 44 items besides the light block itself.");
        }
    }

    private static List<String> lower(final List<String> list) {
        final List<String> out = new ArrayList<>(list.size());
        for (final String s : list) {
            out.add(s.toLowerCase(Locale.ROOT));
        }
        return out;
    }
}
