// Stand-in for Vault with an economy plugin (no registry serves Vault here): in-memory balances, registered as Vault's Economy.
package standin.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInEconomy extends JavaPlugin implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    private volatile String refusal;

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
    }

    /** From now on every deposit fails with this error message. */
    public void refuse(String reason) {
        refusal = reason;
    }

    /** Deposits work again. */
    public void accept() {
        refusal = null;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        String error = refusal != null ? refusal : amount < 0 ? "Cannot deposit negative funds" : null;
        if (error != null) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, error);
        }
        return new EconomyResponse(amount, balances.merge(player.getUniqueId(), amount, Double::sum), ResponseType.SUCCESS, "");
    }
}
