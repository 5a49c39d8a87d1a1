/*
 * Drives the plugin's commands through Host. Each test starts a fresh server in its own JUnit temp
 * folder and runs command lines as a joined player or as the console. It then checks the last chat
 * or console line with colours stripped. The shipped files give the [Sell] prefix, diamonds at
 * $100, and 120 priced items in 4 categories.
 */
package net.beltaza.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.beltaza.sell.lib.text.Text;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class CommandsTest {
    /**
     * JUnit gives each test a new empty folder, so every Host.started call begins with only the
     * shipped files and no past sales.
     */
    @TempDir File dir;

    // The hand stack is paid and taken; an empty hand is reported.
    @Test
    void sellHand() {
        Host host = Host.started(dir);
        StandInPlayer alex = host.join("Alex");
        // Ten diamonds at $100 each pay $1000, and the main hand is left empty or air.
        host.sellHand(alex, Material.DIAMOND, 10);
        assertEquals(1000.0, host.money(alex));
        assertEquals("[Sell] Sold 10 items for $1000.", Host.last(alex));
        assertTrue(alex.getInventory().getItemInMainHand() == null || alex.getInventory().getItemInMainHand().getType().isAir());
        // Selling again with the hand now empty only reports it, and the balance stays at $1000.
        host.as(alex, "sell hand");
        assertEquals("[Sell] You are not holding anything.", Host.last(alex));
        assertEquals(1000.0, host.money(alex));
        // The reworded message starts with <actionbar>, so it goes to the action bar rather than
        // chat. The &#FF0000 hex colour turns into the section-sign form per digit, while &a stays
        // as §a.
        host.setting("messages.hand-empty", "<actionbar> &#FF0000Empty &ahand");
        host.as(alex, "sell hand");
        assertEquals(List.of("\u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70Empty \u00a7ahand"), alex.actionBars());
    }

    // A broken prices.yml is reported with file and line; a fixed value shows after reload.
    @Test
    void reload() throws Exception {
        Host host = Host.started(dir);
        String text = Files.readString(host.file("prices.yml").toPath());
        // The 1-based line of the diamond price is the count of newlines before its first
        // occurrence plus one; it is the number the error report must quote.
        long line = text.substring(0, text.indexOf("DIAMOND: 100")).chars().filter(c -> c == '\n').count() + 1;
        // A second colon on that line makes the YAML invalid, so the reload keeps using the
        // shipped prices.
        Host.write(host.file("prices.yml"), text.replace("DIAMOND: 100", "DIAMOND: 100: 2"));
        host.console("sksell reload");
        List<String> said = host.server.getConsoleSender().messages().stream().map(Text::strip).toList();
        assertTrue(said.contains("[Sell] prices.yml has a YAML error near line " + line
                + " - the shipped file is used until you fix it."), said.toString());
        // The valid value is picked up by the next reload without a restart.
        Host.write(host.file("prices.yml"), text.replace("DIAMOND: 100", "DIAMOND: 250"));
        host.console("sksell reload");
        assertEquals("[Sell] Reloaded: 120 priced items.", host.lastConsole());
        host.console("sksell price diamond");
        assertEquals("[Sell] diamond: $250 (Ores)", host.lastConsole());
    }

    // Price of a priced item; unknown and unsellable items.
    @Test
    void price() {
        Host host = Host.started(dir);
        host.console("sksell price DIAMOND");
        assertEquals("[Sell] diamond: $100 (Ores)", host.lastConsole());
        host.console("sksell price bedrock");
        assertEquals("[Sell] 'bedrock' is not a sellable item.", host.lastConsole());
        host.console("sksell price nothing");
        assertEquals("[Sell] 'nothing' is not a sellable item.", host.lastConsole());
    }

    // Plugin info counts items, categories and players.
    @Test
    void info() {
        Host host = Host.started(dir);
        StandInPlayer alex = host.join("Alex");
        host.sellHand(alex, Material.DIAMOND, 1);
        host.console("sksell info");
        assertEquals("[Sell] Priced items: 120, categories: 4, players: 1, worth lore: true", host.lastConsole());
    }

    // Tab completion of /sell and /sksell.
    @Test
    void tabComplete() {
        Host host = Host.started(dir);
        StandInPlayer alex = host.join("Alex");
        StandInPlayer bea = host.join("Bea");
        // Bea is not an operator: she is offered hand under /sell but nothing under /sksell.
        assertEquals(List.of("hand"), host.server.tabComplete(bea, "sell h"));
        assertEquals(List.of(), host.server.tabComplete(bea, "sksell "));
        // Denying sksell.hand removes the only subcommand she could see.
        bea.setPermission("sksell.hand", false);
        assertEquals(List.of(), host.server.tabComplete(bea, "sell "));
        alex.setOp(true);
        assertEquals(List.of("reload", "price", "info", "give"), host.server.tabComplete(alex, "sksell "));
        assertEquals(List.of("give"), host.server.tabComplete(alex, "sksell g"));
        // give completes the names of the players online.
        assertEquals(List.of("Alex", "Bea"), host.server.tabComplete(alex, "sksell give "));
        // price completes lower-case material names that start with the typed text, here in
        // alphabetical order.
        assertEquals(List.of("diamond", "diamond_axe", "diamond_block", "diamond_ore", "diamond_pickaxe", "diamond_sword"),
                host.server.tabComplete(alex, "sksell price dia"));
    }

    // /sksell needs sksell.admin; player commands refuse the console.
    @Test
    void refusals() {
        Host host = Host.started(dir);
        StandInPlayer bea = host.join("Bea");
        // A player without sksell.admin is refused, and the console may not run a player-only
        // command such as /worth.
        host.as(bea, "sksell info");
        assertEquals("[Sell] You don't have permission to do that.", Host.last(bea));
        host.console("worth");
        assertEquals("[Sell] Only players can use this.", host.lastConsole());
    }
}
