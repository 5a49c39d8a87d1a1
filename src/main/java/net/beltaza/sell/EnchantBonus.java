package net.beltaza.sell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The "enchantments raise the price" option, read once from the config and then just called for
 * every stack that gets sold.
 *
 * <h3>What counts</h3>
 * Only the enchantments the item actually carries count, and never above the enchantment's own
 * maximum level: {@code price * percentTotal/100 + amountTotal * flatScale}, optionally capped.
 *
 * <h3>Curses are skipped</h3>
 * A cursed enchantment adds nothing to the price.
 */
final class EnchantBonus {
    private static final String PATH = "selling.enchantment-bonus.";
    /** A rate either way, so a list entry can carry its own and still mean something. */
    private record Rate(double value, boolean percent) {}
    /**
     * A flat rate of 0, so anything falling back to it adds nothing.
     */
    private static final Rate NOTHING = new Rate(0, false);

    /** The feature switched off. */
    static final EnchantBonus OFF = new EnchantBonus(false, NOTHING, 0, Map.of());

    private final boolean enabled;
    private final Rate perLevel;
    private final double maxPercent;
    private final Map<Enchantment, Rate> own;

    private EnchantBonus(boolean enabled, Rate perLevel, double maxPercent,
            Map<Enchantment, Rate> own) {
        this.enabled = enabled;
        this.perLevel = perLevel;
        this.maxPercent = maxPercent;
        this.own = own;
    }

    /**
     * Reads and judges the whole block. A nonsense value warns and falls back to a safe default -
     * the item's own price is never in question.
     */
    static EnchantBonus read(YamlConfiguration config, Logger logger) {
        // When off, nothing else is read and nothing is logged.
        boolean enabled = config.getBoolean(PATH + "enabled", false);
        if (!enabled) {
            return OFF;
        }
        Rate perLevel;
        // An absent key means 10% per level. A present but unparsable value warns and counts as
        // zero.
        Object rawPerLevel = config.get(PATH + "per-level", "10%");
        perLevel = parse(rawPerLevel);
        if (perLevel == null) {
            logger.warning("selling." + "enchantment-bonus.per-level is '" + rawPerLevel + "'"
                    + " - write a percentage like '10%' or an amount like 25."
                    + " Enchantments add nothing until that is fixed.");
            perLevel = NOTHING;
        }
        double maxPercent;
        // Parsed with the same reader, so 300 and "300%" both mean 300; the percent flag is
        // dropped. 0 means no limit.
        Object rawMax = config.get(PATH + "max-percent", 300);
        Rate maxRate = parse(rawMax);
        if (maxRate == null) {
            logger.warning("selling." + "enchantment-bonus.max-percent is '" + rawMax + "'"
                    + " - it has to be a number, 0 for no limit. Using 300.");
            maxPercent = 300;
        } else {
            maxPercent = maxRate.value();
        }

        Map<Enchantment, Rate> own = new HashMap<>();
        List<String> unknown = new ArrayList<>();
        List<String> broken = new ArrayList<>();
        ConfigurationSection enchantments =
                config.getConfigurationSection(PATH + "enchantments");
        if (enchantments != null) {
            for (String key : enchantments.getKeys(false)) {
                // The value is checked before the name, so an entry with a bad value is reported
                // as broken even if its name is also unknown.
                Rate rate = parse(enchantments.get(key));
                if (rate == null) {
                    broken.add(key);
                    continue;
                }
                Enchantment enchantment = lookup(key);
                if (enchantment == null) {
                    unknown.add(key);
                } else {
                    own.put(enchantment, rate);
                }
            }
        }
        if (!unknown.isEmpty()) {
            logger.warning("selling." + "enchantment-bonus.enchantments: no enchantment called "
                    + String.join(", ", unknown) + " - skipped."
                    + " Use the Minecraft name, e.g. mending, silk_touch, sharpness.");
        }
        if (!broken.isEmpty()) {
            logger.warning("selling." + "enchantment-bonus.enchantments: "
                    + String.join(", ", broken) + " has no valid value - write '10%' or 25."
                    + " Skipped, per-level applies there.");
        }
        logger.info("Enchantment bonus on: " + describe(perLevel) + " per level"
                + (own.isEmpty() ? "" : ", " + own.size() + " enchantment(s) with their own value")
                + (maxPercent > 0
                        ? ", at most +" + trim(maxPercent) + "% of the plain item's price."
                        : ", no limit."));
        // Map.copyOf leaves the per-enchantment map unmodifiable once read.
        return new EnchantBonus(enabled, perLevel, maxPercent, Map.copyOf(own));
    }

    /**
     * The added pay for this item - 0 unless this is on and the item carries anything worth
     * counting. {@code flatScale} multiplies the summed flat amounts.
     */
    double of(ItemMeta meta, double price, double flatScale) {
        // An unpriced or zero-priced item gets no bonus, even with flat amounts configured.
        if (!enabled || meta == null || price <= 0) {
            return 0;
        }
        double[] sums = new double[2]; // [0] percent total, [1] amount total
        if (meta.hasEnchants()) {
            add(meta.getEnchants(), sums);
        }
        // An enchanted book is sold by what it holds, not by the book it is.
        if (meta instanceof EnchantmentStorageMeta book && book.hasStoredEnchants()) {
            add(book.getStoredEnchants(), sums);
        }
        double bonus = price * sums[0] / 100.0 + sums[1] * flatScale;
        if (maxPercent > 0) {
            bonus = Math.min(bonus, price * maxPercent / 100.0);
        }
        // A negative, NaN or infinite result, e.g. from a negative flatScale, becomes 0.
        return bonus > 0 && Double.isFinite(bonus) ? bonus : 0;
    }

    private void add(Map<Enchantment, Integer> enchantments, double[] sums) {
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            Enchantment enchantment = entry.getKey();
            Integer reported = entry.getValue();
            if (enchantment == null || reported == null || enchantment.isCursed()) {
                continue;
            }
            // Levels above the enchantment's own maximum are not counted.
            int level = Math.min(reported, Math.max(1, enchantment.getMaxLevel()));
            if (level <= 0) {
                continue;
            }
            Rate rate = own.getOrDefault(enchantment, perLevel);
            // Index 0 collects percentages and index 1 collects flat amounts, matching the formula
            // in of.
            sums[rate.percent() ? 0 : 1] += rate.value() * level;
        }
    }

    /**
     * A bare number is an amount, one written with a % at the end is a percentage.
     *
     * @return the amount and whether it is a percentage, or null if it is not a valid number.
     */
    private static Rate parse(Object raw) {
        if (raw == null) {
            return null; // "no value" is a mistake, not a request for nothing
        }
        if (raw instanceof Number number) {
            double amount = number.doubleValue();
            // Negative, NaN and infinite numbers are rejected the same as text that does not
            // parse.
            return amount >= 0 && Double.isFinite(amount) ? new Rate(amount, false) : null;
        }
        String text = String.valueOf(raw).trim();
        boolean percent = text.endsWith("%");
        if (percent) {
            // Space before the sign is allowed, so "10 %" reads as 10 percent.
            text = text.substring(0, text.length() - 1).trim();
        }
        try {
            double amount = Double.parseDouble(text);
            return amount >= 0 && Double.isFinite(amount) ? new Rate(amount, percent) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * "mending", "silk touch" and "minecraft:mending" all reach the same thing - the namespace is
     * optional and defaults to minecraft.
     */
    private static Enchantment lookup(String key) {
        // For example, " Silk-Touch " becomes minecraft:silk_touch.
        String name = key.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        if (name.indexOf(':') < 0) {
            name = "minecraft:" + name;
        }
        try {
            NamespacedKey namespaced = NamespacedKey.fromString(name);
            return namespaced == null ? null : Registry.ENCHANTMENT.get(namespaced);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static String describe(Rate rate) {
        return rate.percent()
                ? trim(rate.value()) + "% of the item's price"
                : trim(rate.value());
    }

    private static String trim(double value) {
        // Whole numbers print without ".0", so 300.0 shows as "300".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
