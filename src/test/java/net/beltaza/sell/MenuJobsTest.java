/*
 * Drives the plugin's chest menus as a player. It opens them with commands, clicks raw slots
 * through the server, and reads titles, items and stripped lore back from the top inventory. The
 * tests cover the worth list with paging and sort, the sell menu that pays for its contents on
 * close, the sale history, the multiplier and progress menus, and PlaceholderAPI in menu titles.
 * Paged menus share slot 47 for previous page, 49 for the middle button and 51 for next page.
 */
package net.beltaza.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.beltaza.sell.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class MenuJobsTest {
    @TempDir File dir;

    /**
     * Reads the top inventory, which is the menu, not the player's own inventory.
     */
    private static ItemStack at(StandInPlayer p, int slot) {
        return p.getOpenInventory().getTopInventory().getItem(slot);
    }

    private static String lore(StandInPlayer p, int slot, int line) {
        return Text.strip(at(p, slot).getItemMeta().getLore().get(line));
    }

    /**
     * Sums the stack amounts of one material over the whole player inventory, skipping empty
     * slots.
     */
    private static int count(StandInPlayer p, Material m) {
        return java.util.Arrays.stream(p.getInventory().getContents()).filter(i -> i != null && i.getType() == m)
                .mapToInt(ItemStack::getAmount).sum();
    }

    private static void click(Host host, StandInPlayer p, int slot) {
        host.server.click(p, slot, ClickType.LEFT);
    }


    // Pages, sort cycling with the marked line, own price with the multiplier.
    @Test
    void worth() {
        Host host = Host.started(dir);
        StandInPlayer alex = host.join("Alex");
        host.sellHand(alex, Material.DIAMOND, 10);
        host.as(alex, "worth");
        // The diamond sale raised Alex's ores multiplier before the menu opened. The list starts
        // on page 1 of 5, with no previous-page item in slot 47.
        assertEquals("Worth (1/5)", Host.title(alex));
        assertNull(at(alex, 47));
        assertEquals(Material.NETHERITE_INGOT, at(alex, 10).getType());
        // $100 × 1.1 = $110, the price Alex would now get.
        assertEquals("Your price: $110 (x1.1)", lore(alex, 16, 1));
        assertEquals("» Highest price", lore(alex, 49, 0));
        click(host, alex, 51);
        assertEquals("Worth (2/5)", Host.title(alex));
        assertEquals(Material.PAPER, at(alex, 47).getType());
        // Changing the sort goes back to page 1.
        click(host, alex, 49);
        assertEquals("Worth (1/5)", Host.title(alex));
        assertEquals(Material.DIRT, at(alex, 10).getType());
        // The » marker moves to the active sort line, and the other lines lose it.
        assertEquals("» Lowest price", lore(alex, 49, 1));
        assertEquals("Highest price", lore(alex, 49, 0));
        click(host, alex, 49);
        assertEquals(Material.APPLE, at(alex, 10).getType());
        assertEquals("» A to Z", lore(alex, 49, 2));
        // A third click wraps from A to Z back to highest price.
        click(host, alex, 49);
        assertEquals(Material.NETHERITE_INGOT, at(alex, 10).getType());
    }

    // Shift-clicked stacks are sold on close, the unsellable one comes back; a category click sells, then shows the progress.
    @Test
    void sellMenu() {
        Host host = Host.started(dir);
        StandInPlayer alex = host.join("Alex");
        alex.getInventory().setItem(0, Host.item(Material.DIAMOND, 10));
        alex.getInventory().setItem(1, Host.item(Material.BEDROCK, 1));
        host.as(alex, "sell");
        // Raw slots 45 to 80 are the player's 36 slots below a 45-slot menu, so 72 and 73 are
        // hotbar slots 0 and 1. This shift-clicks the diamonds and the bedrock into the menu.
        host.server.click(alex, 72, ClickType.SHIFT_LEFT);
        host.server.click(alex, 73, ClickType.SHIFT_LEFT);
        assertEquals(Material.BEDROCK, at(alex, 1).getType());
        // Clicking a category leaves the menu, which sells its contents: the diamonds pay $1000
        // and the bedrock goes back to Alex.
        click(host, alex, 37);
        assertTrue(alex.messages().stream().map(Text::strip).anyMatch("[Sell] Sold 10 items for $1000."::equals));
        assertEquals(1000.0, host.money(alex));
        assertEquals(1, count(alex, Material.BEDROCK));
        assertEquals(0, count(alex, Material.DIAMOND));
        assertEquals("Progress: Ores", Host.title(alex));
        // The Ores progress counts the $1000 just sold against a $5000 target.
        assertEquals("Level: 1/4", lore(alex, 4, 0));
        assertEquals("Sold: $1000 / $5000", lore(alex, 4, 2));
    }

    // History shows sales, pages and refreshes; unknown, empty and forbidden lookups are reported.
    @Test
    void history() {
        Host host = Host.started(dir);
        StandInPlayer alex = host.join("Alex");
        alex.setOp(true);
        // 29 kinds at 2 each make 58 items in all.
        String[] kinds = {"COAL", "RAW_IRON", "IRON_INGOT", "GOLD_INGOT", "LAPIS_LAZULI", "REDSTONE", "GLOWSTONE_DUST",
            "QUARTZ", "EMERALD", "WHEAT", "CARROT", "POTATO", "SUGAR_CANE", "MELON_SLICE", "PUMPKIN", "APPLE", "NETHER_WART",
            "DRIED_KELP", "BEEF", "COOKED_BEEF", "BONE", "STRING", "SPIDER_EYE", "GUNPOWDER", "SLIME_BALL", "STONE", "SAND",
            "GRAVEL", "GLASS"};
        for (String kind : kinds) {
            alex.getInventory().addItem(Host.item(Material.valueOf(kind), 2));
        }
        host.as(alex, "sell");
        // Covers every raw slot of the player inventory, so every stack moves into the menu, and
        // closing it sells them all.
        for (int raw = 45; raw < 81; raw++) {
            host.server.click(alex, raw, ClickType.SHIFT_LEFT);
        }
        alex.closeInventory();
        host.as(alex, "sellhistory");
        // The history fills two pages.
        assertEquals("Sell history (1/2)", Host.title(alex));
        assertEquals("Items sold: 58", lore(alex, 49, 0));
        click(host, alex, 51);
        assertEquals("Sell history (2/2)", Host.title(alex));
        click(host, alex, 47);
        assertEquals("Sell history (1/2)", Host.title(alex));
        host.sellHand(alex, Material.DIAMOND, 10);
        // The middle button redraws with the 10 diamonds just sold: 58 + 10 = 68.
        click(host, alex, 49);
        assertEquals("Items sold: 68", lore(alex, 49, 0));
        StandInPlayer bea = host.join("Bea");
        // Alex is op and may look up others. An unknown name and a player with no sales are
        // reported differently, and Bea, without that permission, is refused.
        host.as(alex, "sellhistory Nobody");
        assertEquals("[Sell] Nobody has never played here.", Host.last(alex));
        host.as(alex, "sellhistory Bea");
        assertEquals("[Sell] Bea hasn't sold anything yet.", Host.last(alex));
        host.as(bea, "sellhistory");
        assertEquals("[Sell] You haven't sold anything yet.", Host.last(bea));
        host.as(bea, "sellhistory Alex");
        assertEquals("[Sell] You don't have permission to do that.", Host.last(bea));
    }

    // Overview -> progress -> category menu and back; unknown category falls back to the overview.
    @Test
    void multiplierAndProgress() {
        Host host = Host.started(dir);
        StandInPlayer alex = host.join("Alex");
        host.as(alex, "sellmulti");
        // Slot 10 of the overview opens the Ores progress, slot 9 there opens the category list,
        // and 49 goes back.
        click(host, alex, 10);
        assertEquals("Progress: Ores", Host.title(alex));
        click(host, alex, 9);
        assertEquals("Ores (1/1)", Host.title(alex));
        click(host, alex, 49);
        assertEquals("Progress: Ores", Host.title(alex));
        click(host, alex, 4);
        assertEquals("Ores (1/1)", Host.title(alex));
        click(host, alex, 49);
        // From progress, slot 22 returns to the overview of all 4 categories.
        click(host, alex, 22);
        assertEquals("Multipliers (4 categories)", Host.title(alex));
        // An unknown category leaves the overview open.
        host.as(alex, "sellprogress nope");
        assertEquals("Multipliers (4 categories)", Host.title(alex));
    }

    // menus.placeholderapi fills foreign placeholders in a menu title only when on.
    @Test
    void placeholderApiInMenus() {
        for (boolean on : new boolean[] {true, false}) {
            // Each flag gets its own root, so the two servers share no files.
            File root = new File(dir, String.valueOf(on));
            Host.write(new File(root, "plugins/SKSell/config.yml"), "language: EN\nmenus:\n  placeholderapi: " + on + "\n");
            // A custom title using the plugin's own placeholder, written before start, is what the
            // menu shows.
            Host.write(new File(root, "plugins/SKSell/lang/EN/menu-multiplier.yml"), "menu:\n  title: \"Sold %sksell_total_items%\"\n");
            Host host = Host.started(root);
            StandInPlayer alex = host.join("Alex");
            host.sellHand(alex, Material.DIAMOND, 10);
            host.as(alex, "sellmulti");
            // When on, the placeholder is filled with the 10 items just sold; when off, it stays
            // literal.
            assertEquals(on ? "Sold 10" : "Sold %sksell_total_items%", Host.title(alex));
            // Shut down before the next pass starts another server.
            host.server.shutdown();
        }
    }
}
