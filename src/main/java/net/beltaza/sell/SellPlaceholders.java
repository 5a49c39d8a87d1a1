package net.beltaza.sell;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.sell.lib.economy.EconomyHook;
import net.beltaza.sell.lib.text.Text;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * PlaceholderAPI hook - only created when PlaceholderAPI is installed.
 *
 * <pre>{@code
 * %sksell_total_earned%
 * %sksell_total_earned_raw%
 * %sksell_total_items%
 * %sksell_worth_lore%
 * %sksell_categories%
 * %sksell_<measure>_<category>%   measure: multiplier, next_multiplier, value, target, percent, bar, maxed
 * online players only:
 * %sksell_bonus%
 * %sksell_worth_hand%
 * %sksell_worth_hand_raw%
 * %sksell_worth_inventory%
 * %sksell_worth_inventory_raw%
 * }</pre>
 */
final class SellPlaceholders extends PlaceholderExpansion {

    private final SellPlugin plugin;

    private SellPlaceholders(SellPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers the expansion.
     */
    static boolean register(SellPlugin plugin) {
        // Returns false when PlaceholderAPI refuses the expansion; start() only logs that and
        // keeps running.
        return new SellPlaceholders(plugin).register();
    }

    @Override
    public String getAuthor() {
        return "Northwind Labs";
    }

    @Override
    public String getIdentifier() {
        return "sksell";
    }

    @Override
    public String getVersion() {
        // The version always follows plugin.yml.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Survives /papi reload, which would otherwise unregister our placeholders.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offline, String rawParams) {
        // Lower-cased with the root locale, so %sksell_Total_Earned% matches too and no system
        // locale can change the letters.
        String params = rawParams.toLowerCase(Locale.ROOT);

        // Some plugins ask without a player - answer the neutral part, but stay quiet about the player.
        SellData data = offline == null ? null : plugin.store().find(offline.getUniqueId());

        switch (params) {
            case "total_earned":
                return EconomyHook.format(data == null ? 0 : data.totalEarned());
            case "total_earned_raw":
                return String.valueOf(data == null ? 0 : data.totalEarned());
            case "total_items":
                return String.valueOf(data == null ? 0 : data.totalItemsSold());
            case "worth_lore":
                // A player with no record counts as on, the same default SellStore uses for a
                // missing flag.
                return data == null || data.worthLore() ? "true" : "false";
            case "categories":
                return String.valueOf(plugin.prices().allCategories().size());
            default:
                break;
        }

        // <measure>_<category> - the measure may itself contain an underscore (next_multiplier), so split at the LAST one.
        int split = params.lastIndexOf('_');
        // Example: "next_multiplier_ores" gives measure "next_multiplier" and key "ores". A
        // category key that holds an underscore itself cannot be reached this way. A leading
        // underscore gives split 0 and is skipped.
        if (split > 0) {
            String result = jeKategorie(data, params.substring(0, split), params.substring(split + 1));
            if (result != null) {
                return result;
            }
        }

        // The player placeholders need a live inventory, so an offline or absent player gets the
        // empty answer below.
        if (offline instanceof Player online) {
            return jeSpieler(online, params);
        }
        // Empty rather than null, so PlaceholderAPI shows nothing instead of leaving the raw
        // placeholder text.
        return "";
    }

    /**
     * {@code null} for an unknown category or measure, so the caller tries the player placeholders next.
     */
    private String jeKategorie(SellData data, String measure, String key) {
        SellService svc = plugin.service();
        // Checked before the measure. "worth_hand" reaches the measure switch only when a category
        // is named "hand", and then falls through as an unknown measure.
        if (plugin.prices().category(key) == null) {
            return null;
        }
        // Players who never sold anything have no record - read them as empty rather than creating one from a placeholder lookup.
        SellData d = data != null ? data : new SellData(UUID.randomUUID());
        switch (measure) {
            case "multiplier":
                return SellService.formatMultiplier(svc.multiplier(d, key));
            case "next_multiplier":
                return SellService.formatMultiplier(svc.nextMultiplier(d, key));
            case "value":
                return EconomyHook.format(d.value(key));
            case "target":
                return EconomyHook.format(svc.target(d, key));
            case "percent":
                return SellService.formatPercent(svc.percent(d, key));
            case "bar":
                return Text.chat(svc.progressBar(svc.percent(d, key)));
            case "maxed":
                return String.valueOf(svc.atCap(d, key));
            default:
                return null;
        }
    }

    private String jeSpieler(Player player, String params) {
        switch (params) {
            case "worth_hand":
                return SellService.formatPrice(wert(player.getInventory().getItemInMainHand(), true));
            case "worth_hand_raw":
                return String.valueOf(wert(player.getInventory().getItemInMainHand(), true));
            case "worth_inventory":
                return EconomyHook.format(inventarwert(player));
            case "worth_inventory_raw":
                return String.valueOf(inventarwert(player));
            case "bonus":
                return SellService.formatMultiplier(plugin.service().permissionBonus(player));
            default:
                return "";
        }
    }

    private double wert(ItemStack stack, boolean wholeStack) {
        // Empty slots come back as null or as air; both are worth 0.
        if (stack == null || stack.getType().isAir()) {
            return 0;
        }
        // With wholeStack false this is the price of one item; true multiplies by the stack size, e.g.
        // 2.5 × 64 = 160.
        double unit = plugin.service().unitPrice(stack);
        return wholeStack ? unit * stack.getAmount() : unit;
    }

    private double inventarwert(Player player) {
        double sum = 0;
        // Storage contents leave out the armour and off-hand slots, so worn and off-hand items are
        // not counted.
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            sum += wert(stack, true);
        }
        return sum;
    }
}
