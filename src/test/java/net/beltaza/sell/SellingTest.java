/*
 * Tests the sale path: selling to orders, a missing SKOrders, multiplier steps within a sale, the
 * permission bonus, the stack cap, payout rounding, and a refused or absent economy. join() keeps
 * a started Host and joins Alex, so a test can first build a Host with only some plugins. menu()
 * puts stacks in Alex's first slots, opens /sell, shift-clicks each stack into the menu and closes
 * it. count() and line() then read the inventory and the messages.
 */
package net.beltaza.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class SellingTest {
    @TempDir File dir;
    Host host;
    StandInPlayer alex;

    /**
     * Takes a Host that is already started, so bare hosts with chosen plugins (as in ordersMissing
     * and noEconomy) go through the same setup.
     */
    private void join(Host started) {
        host = started;
        alex = host.join("Alex");
    }

    private void menu(ItemStack... items) {
        for (int i = 0; i < items.length; i++) {
            alex.getInventory().setItem(i, items[i]);
        }
        host.as(alex, "sell");
        for (int i = 0; i < items.length; i++) {
            // 72 + i is the raw slot this menu uses for Alex's inventory slot i. The assertions
            // after menu() show that the sale happens by the time the menu is closed.
            host.server.click(alex, 72 + i, ClickType.SHIFT_LEFT);
        }
        alex.closeInventory();
    }

    private int count(Material material) {
        int n = 0;
        for (ItemStack stack : alex.getInventory().getContents()) {
            // Empty slots can be null and add 0.
            n += stack != null && stack.getType() == material ? stack.getAmount() : 0;
        }
        return n;
    }

    private String line(int fromEnd) {
        // fromEnd 0 is the latest message and 1 the one before it; it throws when fewer messages
        // exist.
        return net.beltaza.sell.lib.text.Text.strip(alex.messages().get(alex.messages().size() - 1 - fromEnd));
    }

    @Test // orders paying more take the stack first; with only-when-better cheaper ones take nothing
    void sellToOrders() {
        join(Host.started(dir));
        host.setting("sell-to-orders.enabled", true);
        // Two orders for diamonds: 4 at $150 and 10 at $50. With only-when-better on, only the
        // $150 order takes: 4 × 150 = $600. The other 6 go to the server at $100 = $600, so the
        // total line reads $1200 for all 10.
        host.server.orders().addOrder(Material.DIAMOND, 4, 150);
        host.server.orders().addOrder(Material.DIAMOND, 10, 50);
        host.sellHand(alex, Material.DIAMOND, 10);
        assertEquals("[Sell] Orders took 4 items for $600.", line(1));
        assertEquals("[Sell] Sold 10 items for $1200.", line(0));
        assertEquals(1200.0, host.money(alex));
        host.setting("sell-to-orders.only-when-better", false);
        // The $150 order is already filled. With the flag off, the $50 order takes all 10 for $500
        // even though the server pays more, bringing the balance to 1200 + 500 = 1700.
        host.sellHand(alex, Material.DIAMOND, 10);
        assertEquals("[Sell] Orders took 10 items for $500.", line(1));
        assertEquals(1700.0, host.money(alex));
        assertEquals(0, count(Material.DIAMOND));
    }

    @Test // without SKOrders the orders are skipped: sold to the server, warned once
    void ordersMissing() {
        Host bare = new Host(dir);
        bare.server.addEconomy();
        // Only an economy is added, so SKOrders is absent. Both sales go to the server at $100
        // each, and the missing-plugin warning is logged only once over the two sales.
        join(bare.start());
        host.setting("sell-to-orders.enabled", true);
        host.sellHand(alex, Material.DIAMOND, 5);
        host.sellHand(alex, Material.DIAMOND, 5);
        assertEquals("[Sell] Sold 5 items for $500.", line(0));
        assertEquals(1000.0, host.money(alex));
        assertEquals(1, host.log().stream().filter(l -> l.contains("SKOrders is not installed")).count());
    }

    @Test // crossing a threshold mid-sale pays later stacks at the new rate and announces it
    void multiplierStepsWithinSale() {
        join(Host.started(dir));
        // The diamonds pay $1000 at x1.0, which crosses the Ores threshold. The emeralds are then
        // paid at x1.1: 1660 − 1000 = $660 for 10.
        menu(Host.item(Material.DIAMOND, 10), Host.item(Material.EMERALD, 10));
        assertEquals("[Sell] Your Ores multiplier is now x1.1!", line(1));
        assertEquals("[Sell] Sold 20 items for $1660.", line(0));
        assertEquals(1660.0, host.money(alex));
        assertTrue(alex.sounds().contains("entity.player.levelup"));
        // Again at x1.1: 10 × 100 × 1.1 = $1100. No threshold is crossed this time, so the
        // level-up sound still occurs only once.
        host.sellHand(alex, Material.DIAMOND, 10);
        assertEquals("[Sell] Sold 10 items for $1100.", line(0));
        assertEquals(1, alex.sounds().stream().filter("entity.player.levelup"::equals).count());
    }

    @Test // sksell.multiplier.<n> adds n percent unless the wildcard probe is held
    void permissionBonus() {
        join(Host.started(dir));
        // "sksell.multiplier.10" adds 10 percent: 5 diamonds at $500 pay $550.
        alex.setPermission("sksell.multiplier.10", true);
        host.sellHand(alex, Material.DIAMOND, 5);
        assertEquals(550.0, host.money(alex));
        // Holding the probe permission drops the bonus, so this sale pays a plain $500: 550 + 500
        // = 1050.
        alex.setPermission("sksell.wildcard-probe", true);
        host.sellHand(alex, Material.DIAMOND, 5);
        assertEquals(1050.0, host.money(alex));
    }

    @Test // stacks over max-stacks-per-sale come back
    void stackCap() {
        join(Host.started(dir));
        host.setting("selling.max-stacks-per-sale", 1);
        // With a cap of 1 stack, the diamond stack is sold and the emerald stack, beyond the cap,
        // returns to Alex.
        menu(Host.item(Material.DIAMOND, 1), Host.item(Material.EMERALD, 3));
        assertEquals("[Sell] Sold 1 items for $100.", line(1));
        assertEquals("[Sell] 3 items were given back - one sale takes at most 1 stacks.", line(0));
        assertEquals(3, count(Material.EMERALD));
        assertEquals(0, count(Material.DIAMOND));
    }

    @Test // round-payout-down floors; off with money-decimals 2 pays the cents
    void payoutRounding() {
        join(Host.started(dir));
        // 5 dirt are worth $1.25; rounding down pays $1.
        host.sellHand(alex, Material.DIRT, 5);
        assertEquals("[Sell] Sold 5 items for $1.", line(0));
        assertEquals(1.0, host.money(alex));
        host.set("lang/EN/settings.yml", "selling.round-payout-down", false);
        host.setting("selling.money-decimals", 2);
        // With rounding off and 2 decimals, the cents are paid. The balance is compared with a
        // tolerance because 1 + 1.25 is a double sum.
        host.sellHand(alex, Material.DIRT, 5);
        assertEquals("[Sell] Sold 5 items for $1.25.", line(0));
        assertEquals(2.25, host.money(alex), 1e-9);
    }

    @Test // a refused payment gives every item back
    void economyRefused() {
        join(Host.started(dir));
        // Every deposit is refused with the reason "frozen", which the message repeats. Priced and
        // unpriced stacks alike come back, and the balance stays 0.
        host.server.economy().refuse("frozen");
        host.sellHand(alex, Material.DIAMOND, 10);
        assertEquals("[Sell] The payment was refused (frozen). Your items were given back.", line(0));
        assertEquals(10, count(Material.DIAMOND));
        menu(Host.item(Material.EMERALD, 5), Host.item(Material.BEDROCK, 2));
        assertEquals("[Sell] The payment was refused (frozen). Your items were given back.", line(0));
        assertEquals(5, count(Material.EMERALD));
        assertEquals(2, count(Material.BEDROCK));
        assertEquals(0.0, host.money(alex));
    }

    @Test // without Vault nothing is sold and everything comes back
    void noEconomy() {
        Host bare = new Host(dir);
        // PlaceholderAPI but no economy: nothing is sold, and the held stack keeps all 10.
        bare.server.addPlaceholderApi();
        join(bare.start());
        host.sellHand(alex, Material.DIAMOND, 10);
        assertEquals("[Sell] Selling is not available: no economy plugin is running.", line(0));
        assertEquals(10, alex.getInventory().getItemInMainHand().getAmount());
        menu(Host.item(Material.EMERALD, 5));
        assertEquals("[Sell] Selling is not available: no economy plugin is running.", line(0));
        assertEquals(5, count(Material.EMERALD));
    }
}
