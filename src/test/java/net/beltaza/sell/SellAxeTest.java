/*
 * Tests the sell axe end to end: the console command "sksell give" hands Alex a diamond axe whose
 * first lore line holds a uses count, and right-clicking a chest with it sells the chest's priced
 * items. Each test starts a fresh Host in a JUnit temp folder and joins Alex. use() fills a chest
 * and right-clicks it, and uses() reads the count back from the held item.
 */
package net.beltaza.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.beltaza.sell.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class SellAxeTest {
    @TempDir File dir;
    Host host;
    StandInPlayer alex;

    @BeforeEach
    void start() {
        host = Host.started(dir);
        alex = host.join("Alex");
    }

    /**
     * Always the same block at 0,64,0, so a later call overwrites only slots 0 to n-1. The
     * returned inventory lets the caller check what the sale left behind.
     */
    private Inventory use(ItemStack... items) {
        Block block = host.server.world().getBlockAt(0, 64, 0);
        block.setType(Material.CHEST);
        Inventory inv = ((Container) block.getState()).getInventory();
        for (int i = 0; i < items.length; i++) {
            inv.setItem(i, items[i]);
        }
        host.server.rightClick(alex, block);
        return inv;
    }

    private String uses() {
        return Text.strip(alex.getInventory().getItemInMainHand().getItemMeta().getLore().get(0));
    }

    @Test // give, sell the sellable contents, count down, cooldown, break at the last use
    void sellsCountsDownAndBreaks() throws InterruptedException {
        host.console("sksell give Alex 2");
        assertEquals("[Sell] Gave Alex a SPECIAL SELL AXE with 2 uses.", host.lastConsole());
        assertEquals("[Sell] You got a SPECIAL SELL AXE with 2 uses. Right-click a chest with it to sell what is inside.",
                Host.last(alex));
        assertEquals(Material.DIAMOND_AXE, alex.getInventory().getItemInMainHand().getType());
        assertEquals("2 uses", uses());

        // 10 diamonds pay $1000, so $100 each. Bedrock has no price, so it stays in slot 1 while
        // slot 0 is emptied.
        Inventory chest = use(Host.item(Material.DIAMOND, 10), Host.item(Material.BEDROCK, 1));
        assertEquals("[Sell] Sold 10 items from the container for $1000.", Host.last(alex));
        assertEquals(1000.0, host.money(alex));
        assertNull(chest.getItem(0));
        assertEquals(Material.BEDROCK, chest.getItem(1).getType());
        assertEquals("1 uses", uses());

        // This use follows at once and so falls within the cooldown: no new message, the iron
        // stays in the chest and the balance is unchanged.
        int seen = alex.messages().size();
        chest = use(Host.item(Material.IRON_INGOT, 20));
        assertEquals(seen, alex.messages().size());
        assertEquals(20, chest.getItem(0).getAmount());
        assertEquals(1000.0, host.money(alex));

        // In the default settings these tests start with, waiting 1050 ms is enough for the
        // cooldown to pass.
        Thread.sleep(1050);
        use(Host.item(Material.IRON_INGOT, 20));
        // WorthLoreTest shows iron at $5 each, so 20 ingots would plainly be $100; this sale pays
        // $110.
        assertEquals("[Sell] Sold 20 items from the container for $110.", Host.last(alex));
        assertEquals(1110.0, host.money(alex));
        // That was the second and last use, so the axe leaves the hand and the break sound plays.
        assertEquals(Material.AIR, alex.getInventory().getItemInMainHand().getType());
        assertTrue(alex.sounds().contains("entity.item.break"));
    }

    @Test // a full inventory gets the axe at the player's feet
    void fullInventoryDrops() {
        // Filling storage slots 0 to 35 with full stacks leaves no room, so the axe becomes the
        // world's only drop.
        for (int i = 0; i < 36; i++) {
            alex.getInventory().setItem(i, Host.item(Material.BEDROCK, 64));
        }
        host.console("sksell give Alex 2");
        assertEquals(1, host.server.world().drops().size());
        assertEquals(Material.DIAMOND_AXE, host.server.world().drops().get(0).getType());
    }

    @Test // nothing to sell, bad uses, unknown player
    void refusals() {
        host.console("sksell give Alex 5");
        use();
        assertEquals("[Sell] There is nothing to sell in there.", Host.last(alex));
        // Cleared so that the next check on the last message sees a new refusal, not the previous
        // one again.
        alex.messages().clear();
        Inventory chest = use(Host.item(Material.BEDROCK, 3));
        assertEquals("[Sell] There is nothing to sell in there.", Host.last(alex));
        assertEquals(3, chest.getItem(0).getAmount());
        // Neither refusal spent a use.
        assertEquals("5 uses", uses());

        host.console("sksell give Alex abc");
        assertEquals("[Sell] 'abc' is not a valid number of uses.", host.lastConsole());
        host.console("sksell give Bob 3");
        assertEquals("[Sell] Bob is not online.", host.lastConsole());
    }
}
