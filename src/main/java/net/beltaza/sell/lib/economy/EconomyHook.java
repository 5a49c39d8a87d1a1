package net.beltaza.sell.lib.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;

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
    private Vault vault;
    /** Set once the missing economy was reported, so a later look-up stays quiet. */
    private boolean gemeldet;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Looks for the economy and says what it found. */
    public void hook() {
        vault = suche();
        if (vault != null) {
            plugin.getLogger().info("Economy hooked through Vault: " + vault.name() + ".");
        } else if (!vaultInstalled()) {
            plugin.getLogger().warning("Vault is not installed - selling pays nothing until it and an economy are.");
        } else {
            plugin.getLogger().warning("Vault has no economy registered - selling pays nothing until one is.");
        }
        gemeldet = true;
    }

    public boolean available() {
        return economy() != null;
    }

    /** Pays the amount to the player. */
    public Booking credit(Player player, double amount) {
        Vault economy = economy();
        if (economy == null) {
            return new Booking(Outcome.NO_ECONOMY, null);
        }
        try {
            return economy.deposit(player, amount);
        } catch (RuntimeException e) {
            // An economy that throws has not paid as far as anyone can tell.
            plugin.getLogger().warning("The economy failed on a payment: " + e);
            return new Booking(Outcome.REFUSED, e.toString());
        }
    }

    /**
     * The hooked economy. An economy plugin that enabled after this one is picked up on first
     * use.
     */
    private Vault economy() {
        if (vault == null && gemeldet) {
            vault = suche();
            if (vault != null) {
                plugin.getLogger().info("Economy hooked through Vault: " + vault.name() + ".");
            }
        }
        return vault;
    }

    private Vault suche() {
        return vaultInstalled() ? Vault.find(plugin) : null;
    }

    private boolean vaultInstalled() {
        return plugin.getServer().getPluginManager().getPlugin("Vault") != null;
    }

    /** Sets the money decimals, kept between 0 and 4. */
    public static void nachkomma(int decimals) {
        nachkomma = Math.max(0, Math.min(4, decimals));
    }

    public static int nachkomma() {
        return nachkomma;
    }

    /** An amount with the set decimals, a dot and no grouping, e.g. "1234.50". */
    public static String format(double amount) {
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
            Economy economy = registration == null ? null : registration.getProvider();
            return economy == null ? null : new Vault(economy);
        }

        String name() {
            return economy.getName();
        }

        Booking deposit(Player player, double amount) {
            EconomyResponse response = economy.depositPlayer(player, amount);
            if (response != null && response.transactionSuccess()) {
                return new Booking(Outcome.DONE, null);
            }
            return new Booking(Outcome.REFUSED, response == null ? null : response.errorMessage);
        }
    }
}
