// Stand-in for SKOrders (no registry serves it here): in-memory buy orders that sales can fill, paid through Vault.
package standin.orders;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInOrders extends JavaPlugin {
    private static final class Order {
        private final Material material;
        private final double price;
        private int wanted;

        private Order(Material material, int wanted, double price) {
            this.material = material;
            this.wanted = wanted;
            this.price = price;
        }
    }

    private final List<Order> orders = new ArrayList<>();

    public synchronized void addOrder(Material material, int amount, double pricePerItem) {
        orders.add(new Order(material, amount, pricePerItem));
    }

    /**
     * Fills orders for the stack's material paying at least minPricePerItem, best price first, and pays the seller through
     * Vault. Returns {items taken, money paid}; {0, 0} when nothing fits or the payment fails.
     */
    public synchronized double[] fillFromSale(Player seller, ItemStack stack, double minPricePerItem) {
        Economy economy = getServer().getServicesManager().load(Economy.class);
        if (economy == null || stack == null) {
            return new double[] {0, 0};
        }
        Map<Order, Integer> plan = new LinkedHashMap<>();
        int left = stack.getAmount();
        double paid = 0;
        for (Order order : orders.stream().filter(o -> o.material == stack.getType() && o.wanted > 0 && o.price >= minPricePerItem)
                .sorted(Comparator.comparingDouble((Order o) -> o.price).reversed()).toList()) {
            int take = Math.min(left, order.wanted);
            if (take > 0) {
                plan.put(order, take);
                left -= take;
                paid += take * order.price;
            }
        }
        int taken = stack.getAmount() - left;
        if (taken == 0 || !economy.depositPlayer(seller, paid).transactionSuccess()) {
            return new double[] {0, 0};
        }
        plan.forEach((order, take) -> order.wanted -= take);
        return new double[] {taken, paid};
    }
}
