/*
 * Wraps the server economy reached through Vault. hook() must run first to fill the vault field;
 * credit() then deposits into a player's account and reports the result as a Booking. Every Vault
 * type sits in the nested Vault class, which is touched only after the plugin lookup for Vault
 * succeeds. The static nachkomma setting and format() do not depend on the hook: they fix,
 * plugin-wide, how many decimals a shown amount keeps.
 */
package net.beltaza.sell.lib.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.beltaza.sell.lib.SKLookup;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The server's money, through Vault.
 *
 * <p>Every Vault type lives in {@link Vault}, which is only loaded once a plugin named Vault is
 * installed - so this class itself loads on a server without it.</p>
 */
public final class EconomyHook {

    /** How a payment went. */
    public enum Outcome { DONE, NO_ECONOMY, REFUSED }

    /** The result of one payment; {@code reason} is the economy's message, null when done. */
    public record Booking(Outcome outcome, String reason) {
        public boolean done() {
            return outcome == Outcome.DONE;
        }
    }

    /** Money decimals for {@link #format(double)}, shared by the whole plugin. */
    private static volatile int nachkomma = 0;

    private final Plugin plugin;
    /**
     * Null before hook() runs, and whenever no economy provider was found; available() and
     * credit() both decide on this field alone.
     */
    private Vault vault;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Looks for the economy and says what it found. */
    public void hook() {
        // The short-circuit matters: Vault.find, and with it the first load of any Vault class,
        // runs only when SKLookup.find("Vault") returned non-null.
        vault = SKLookup.find("Vault") == null ? null : Vault.find(plugin);
        if (vault != null) {
            plugin.getLogger().info("Economy hooked through Vault: " + vault.name() + ".");
        } else {
            plugin.getLogger().warning("No economy found (Vault with an economy plugin) - selling pays nothing.");
        }
    }

    public boolean available() {
        return vault != null;
    }

    /** Pays the amount to the player. */
    public Booking credit(Player player, double amount) {
        // With no hooked economy, nothing is attempted and the result is NO_ECONOMY with a null
        // reason.
        return vault == null ? new Booking(Outcome.NO_ECONOMY, null) : vault.deposit(player, amount);
    }

    /** Sets the money decimals, kept between 0 and 4. */
    public static void nachkomma(int decimals) {
        // Clamped, so -1 becomes 0 and 7 becomes 4, which keeps the scale format() passes to
        // setScale within 0 to 4.
        nachkomma = Math.max(0, Math.min(4, decimals));
    }

    public static int nachkomma() {
        return nachkomma;
    }

    /** An amount with the set decimals, a dot and no grouping, e.g. "1234.50". */
    public static String format(double amount) {
        // NaN and infinities cannot become a BigDecimal, so they print as Java writes them. Worked
        // through with two decimals, 1.999 becomes 1.99900000 and then 1.99.
        if (!Double.isFinite(amount)) {
            return String.valueOf(amount);
        }
        // Cut down rather than rounded up, so a shown amount is never more than it is worth. The
        // first step takes away float noise, or 0.9 stored as 0.8999999999 would show as 0.89.
        return BigDecimal.valueOf(amount)
                .setScale(8, RoundingMode.HALF_UP)
                .setScale(nachkomma, RoundingMode.DOWN)
                .toPlainString();
    }

    /** Everything that names a Vault type. */
    private static final class Vault {
        private final Economy economy;

        private Vault(Economy economy) {
            this.economy = economy;
        }

        static Vault find(Plugin plugin) {
            RegisteredServiceProvider<Economy> registration =
                    plugin.getServer().getServicesManager().getRegistration(Economy.class);
            // A missing registration and a registration without a provider both give null, and
            // hook() then logs the warning.
            Economy economy = registration == null ? null : registration.getProvider();
            return economy == null ? null : new Vault(economy);
        }

        String name() {
            return economy.getName();
        }

        Booking deposit(Player player, double amount) {
            EconomyResponse response = economy.depositPlayer(player, amount);
            // Only a response reporting transactionSuccess() counts as DONE; a null response is a
            // refusal with a null reason.
            if (response != null && response.transactionSuccess()) {
                return new Booking(Outcome.DONE, null);
            }
            return new Booking(Outcome.REFUSED, response == null ? null : response.errorMessage);
        }
    }
}
