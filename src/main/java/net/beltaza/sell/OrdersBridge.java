package net.beltaza.sell;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * The way to SKOrders for the sell-to-orders option.
 *
 * <h3>Reflection</h3>
 * SKOrders is reached by reflection only, so it stays optional: its
 * {@code fillFromSale(Player, ItemStack, double)} returning {@code double[]} is looked up by name.
 * Without it, everything goes to the server as before.
 */
final class OrdersBridge {
    private final Logger logger;
    /**
     * The cached plugin and method are read and written only under this object's lock.
     */
    private Plugin cachedPlugin;
    private Method cachedMethod;
    /** Warn only once until reset, so a missing SKOrders does not repeat itself every sale. */
    private final AtomicBoolean warned = new AtomicBoolean();

    OrdersBridge(Logger logger) {
        this.logger = logger;
    }

    /** Re-arms the warning and forgets the cached plugin and method. */
    void reset() {
        warned.set(false);
        // The flag is atomic by itself, and the cached fields are cleared under the same lock
        // method() uses.
        synchronized (this) {
            cachedPlugin = null;
            cachedMethod = null;
        }
    }

    /**
     * Offers a sale to buy orders.
     *
     * @return the two values SKOrders answered with, or zeros when nothing could be sold into
     *         orders.
     */
    double[] offer(Player seller, ItemStack stack, double serverPrice) {
        Plugin plugin = find();
        if (plugin == null) {
            return new double[] {0, 0};
        }
        Method method = method(plugin);
        if (method == null) {
            return new double[] {0, 0};
        }
        Object result;
        try {
            // SKOrders never sees the live stack - whatever it does with the ItemStack it is given
            // must not be able to change what is about to be taken from the seller.
            result = method.invoke(plugin, seller, stack.clone(), serverPrice);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warnOnce("Could not sell into SKOrders - selling to the server instead", e);
            return new double[] {0, 0};
        }
        // The answer is accepted only as a double[] of at least two finite values. The array
        // SKOrders returned is passed on as it is.
        if (result instanceof double[] pair && pair.length >= 2
                && Double.isFinite(pair[0]) && Double.isFinite(pair[1])) {
            return pair;
        }
        warnOnce("SKOrders answered something unexpected - selling to the server instead", null);
        return new double[] {0, 0};
    }

    /** Null unless SKOrders is present and running. */
    private Plugin find() {
        // Looked up on every offer, so SKOrders starting later is picked up without a reset.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("SKOrders");
        if (plugin != null && plugin.isEnabled()) {
            return plugin;
        }
        warnOnce("sell-to-orders is on, but SKOrders is not installed or not running - "
                + "everything is sold to the server as before.", null);
        return null;
    }

    /**
     * Null when this SKOrders lacks the method.
     */
    private synchronized Method method(Plugin plugin) {
        // The cache is tied to the exact plugin instance, so a different instance triggers a new
        // lookup.
        if (plugin == cachedPlugin && cachedMethod != null) {
            return cachedMethod;
        }
        try {
            Method method = plugin.getClass()
                    .getMethod("fillFromSale", Player.class, ItemStack.class, double.class);
            // A method with the right name and parameters but another return type is treated as
            // missing.
            if (method.getReturnType() != double[].class) {
                throw new NoSuchMethodException("fillFromSale returns " + method.getReturnType());
            }
            cachedPlugin = plugin;
            cachedMethod = method;
            return method;
        } catch (NoSuchMethodException e) {
            warnOnce("This SKOrders is too old for sell-to-orders (needs 1.0.19 or newer) - "
                    + "everything is sold to the server as before.", null);
            return null;
        }
    }

    private void warnOnce(String message, Throwable cause) {
        // Only the first warning of any kind is logged until reset, even across threads. A later,
        // different problem stays silent.
        if (!warned.compareAndSet(false, true)) {
            return;
        }
        if (cause == null) {
            logger.warning(message);
        } else {
            logger.log(Level.WARNING, message, cause);
        }
    }
}
