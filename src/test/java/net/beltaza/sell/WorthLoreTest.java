/*
 * Tests the worth line added to the lore of priced stacks. It is refreshed on a tick timer,
 * toggled with /worthlore, stripped from opened chests and from players who opted out, and never
 * touched for players in creative. Each test starts with 10 diamonds in Alex's slot 0. lore()
 * joins a stack's lore lines with "|" and gives "" when there are none.
 */
package net.beltaza.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import net.beltaza.sell.lib.text.Text;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class WorthLoreTest {
    @TempDir File dir;
    Host host;
    StandInPlayer alex;

    @BeforeEach
    void start() {
        host = Host.started(dir);
        alex = host.join("Alex");
        alex.getInventory().setItem(0, Host.item(Material.DIAMOND, 10));
    }

    static String lore(ItemStack stack) {
        // A null stack, a stack without meta and meta without lore all give "", so assertions
        // compare against "".
        ItemMeta meta = stack == null || !stack.hasItemMeta() ? null : stack.getItemMeta();
        return meta == null || !meta.hasLore() ? "" : Text.strip(String.join("|", meta.getLore()));
    }

    String slot(int i) {
        return lore(alex.getInventory().getItem(i));
    }

    // A priced stack gets its worth line within the refresh interval; /worthlore turns it off and on.
    @Test
    void loreAppearsAndIsToggled() {
        assertEquals("", slot(0));
        host.server.tick(10);
        // The line shows the worth of one item, $100, not the $1000 the stack of 10 would sell
        // for.
        assertEquals("Worth: $100", slot(0));
        host.as(alex, "worthlore");
        // Turning it off strips at once with no tick, while turning it back on waits for the next
        // refresh.
        assertEquals("", slot(0));
        assertEquals("[Sell] Your items no longer show what they are worth.", Host.last(alex));
        host.as(alex, "worthlore");
        assertEquals("[Sell] Your items now show what they are worth.", Host.last(alex));
        host.server.tick(10);
        assertEquals("Worth: $100", slot(0));
    }

    // Opening a chest strips its marked items; a click strips them for a player who opted out.
    @Test
    void storageAndOptedOutPlayersAreStripped() {
        host.server.tick(10);
        // Cloned after the refresh, so the copy carries the worth line into the chest.
        ItemStack marked = alex.getInventory().getItem(0).clone();
        Block chest = host.server.world().getBlockAt(0, 64, 0);
        chest.setType(Material.CHEST);
        ((Container) chest.getState()).getInventory().setItem(0, marked.clone());
        alex.getInventory().setItemInMainHand(Host.item(Material.STICK, 1));
        host.server.rightClick(alex, chest);
        assertEquals("", lore(((Container) chest.getState()).getInventory().getItem(0)));
        alex.closeInventory();
        host.as(alex, "worthlore");
        alex.getInventory().setItem(5, marked);
        // Alex opted out, and a click on slot 20 strips slot 5 too, so the strip covers the whole
        // inventory, not just the clicked slot.
        host.server.click(alex, 20, ClickType.LEFT);
        assertEquals("", slot(5));
    }

    // Creative inventories are neither labelled nor stripped; leaving creative refreshes.
    @Test
    void creativeIsLeftAlone() {
        host.server.tick(10);
        StandInPlayer bob = host.join("Bob");
        host.as(bob, "worthlore");
        bob.getInventory().setItem(1, alex.getInventory().getItem(0).clone());
        bob.setGameMode(GameMode.CREATIVE);
        alex.setGameMode(GameMode.CREATIVE);
        alex.getInventory().setItem(1, Host.item(Material.STONE, 5));
        host.server.click(bob, 20, ClickType.LEFT);
        host.server.click(alex, 20, ClickType.LEFT);
        // Bob opted out and Alex still wants lore, yet after 400 ticks neither changed: creative
        // players are skipped both ways.
        host.server.tick(400);
        assertEquals("", slot(1));
        assertEquals("Worth: $100", lore(bob.getInventory().getItem(1)));
        alex.setGameMode(GameMode.SURVIVAL);
        // Leaving creative refreshes within one tick; the stone shows $1 each.
        host.server.tick();
        assertEquals("Worth: $1", slot(1));
    }

    // Held-slot changes and pickups queue a refresh.
    @Test
    void pickupsAndHeldSlotChangesQueueARefresh() {
        host.server.tick(10);
        alex.getInventory().setItem(5, Host.item(Material.STONE, 3));
        // A stack set straight into a slot is not noticed: it still has no line after 10 ticks.
        host.server.tick(10);
        assertEquals("", slot(5));
        host.server.held(alex, 2);
        host.server.tick(10);
        assertEquals("Worth: $1", slot(5));
        alex.getInventory().setItem(6, Host.item(Material.IRON_INGOT, 2));
        host.server.tick(10);
        assertEquals("", slot(6));
        // The gold is picked up, and the refresh it queues also labels the iron already in slot 6,
        // at $5 each.
        host.server.pickup(alex, Host.item(Material.GOLD_INGOT, 1));
        host.server.tick(10);
        assertEquals("Worth: $5", slot(6));
    }
}
