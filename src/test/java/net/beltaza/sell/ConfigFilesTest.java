/*
 * Checks how the plugin treats its data-folder files at start and reload. Broken YAML is reported
 * with file and line and left untouched. Missing options are merged in from the shipped copy, and
 * an old root settings.yml is moved under lang/EN/. Files are written through an unstarted Host,
 * so the plugin finds them on its first enable. sellTen then shows which prefix and price factor
 * were actually applied.
 */
package net.beltaza.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.beltaza.sell.lib.text.Text;

import org.bukkit.Material;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

/**
 * OrderAnnotation lets the merge test marked Order(1) run ahead of the other tests in this class.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigFilesTest {
    @TempDir File dir;

    static String read(File f) throws IOException {
        return Files.readString(f.toPath());
    }

    /**
     * Joins Alex and sells 10 diamonds from the hand. The returned line holds the prefix and price
     * in effect, for example $1000 at factor 1.
     */
    static String sellTen(Host host) {
        StandInPlayer alex = host.join("Alex");
        host.sellHand(alex, Material.DIAMOND, 10);
        return Host.last(alex);
    }

    static boolean logged(Host host, String start) {
        return host.log().stream().anyMatch(l -> l.startsWith(start));
    }

    /**
     * Adds the server's extra plugins but does not enable SKSell, so a test can write files first
     * and call start itself.
     */
    Host unstarted() {
        Host host = new Host(dir);
        host.server.addStandIns();
        return host;
    }

    // Broken settings.yml and prices.yml are reported by file and line, kept byte for byte, shipped values used.
    @Test
    void brokenFilesAreReportedLeftAloneAndShippedOnesUsed() throws IOException {
        Host host = unstarted();
        String settings = "prefix: \"&7[Mine] \"\nselling:\n  price-factor: 3.0\n bad: [\n";
        String prices = "categories:\n  ores:\n    items:\n      DIAMOND: 5\n    - x\n";
        Host.write(host.file("lang/EN/settings.yml"), settings);
        Host.write(host.file("prices.yml"), prices);
        host.start();
        assertTrue(logged(host, "SEVERE: lang/EN/settings.yml has a YAML error near line 4 "));
        assertTrue(logged(host, "SEVERE: prices.yml has a YAML error near line 5 "));
        // $1000 rather than $3000 shows that the broken file's price-factor of 3.0 was not used.
        assertEquals("[Sell] Sold 10 items for $1000.", sellTen(host));
        host.console("sksell reload");
        List<String> said = host.server.getConsoleSender().messages().stream().map(Text::strip).toList();
        assertTrue(said.contains("[Sell] lang/EN/settings.yml has a YAML error near line 4 - the shipped file is used until you fix it."), said.toString());
        // The broken file is still the exact text written, not replaced by the shipped copy.
        assertEquals(settings, read(host.file("lang/EN/settings.yml")));
        String fixed = "selling:\n  price-factor: 3.0\n";
        Host.write(host.file("lang/EN/settings.yml"), fixed);
        host.console("sksell reload");
        StandInPlayer bob = host.join("Bob");
        host.sellHand(bob, Material.DIAMOND, 10);
        // With the file valid again, the factor 3.0 applies: 10 × $100 × 3 = $3000.
        assertEquals("[Sell] Sold 10 items for $3000.", Host.last(bob));
        host.server.shutdown();
        // Shutting down leaves both files as last written: the fixed settings and the still broken
        // prices.
        assertEquals(fixed, read(host.file("lang/EN/settings.yml")));
        assertEquals(prices, read(host.file("prices.yml")));
    }

    // A deleted option comes back with its comment, user values kept; saved once per run (first start in this JVM).
    @Test
    @Order(1)
    void missingOptionsAreMergedWithCommentsOncePerRun() throws IOException {
        Host host = unstarted();
        String option = "  # Every price in prices.yml is multiplied by this.\n  price-factor: 1.0\n";
        String shipped = new String(getClass().getResourceAsStream("/lang/EN/settings.yml").readAllBytes());
        File file = host.file("lang/EN/settings.yml");
        // Removes the price-factor option with its comment and swaps the shipped prefix for a user
        // one. This shows what the merge adds back and what it keeps.
        Host.write(file, shipped.replace(option, "").replace("&8[&bSell&8] &7", "&7[Mine] "));
        assertFalse(read(file).contains("price-factor"));
        host.start();
        assertTrue(read(file).contains(option));
        assertTrue(read(file).contains("[Mine]"));
        assertEquals("[Mine] Sold 10 items for $1000.", sellTen(host));
        // Removing the option again: the reload does not restore it, and "Added new options" is
        // logged exactly once.
        Host.write(file, read(file).replace(option, ""));
        host.console("sksell reload");
        assertFalse(read(file).contains("price-factor"));
        assertEquals(1, host.log().stream().filter(l -> l.startsWith("INFO: Added new options to lang/EN/settings.yml")).count());
    }

    // settings.yml at the data folder's root moves into lang/EN/.
    @Test
    void oldSettingsAtTheRootMoveIntoLangEn() throws IOException {
        Host host = unstarted();
        // The old file holds only a prefix, which must survive the move and appear in the sale
        // message.
        Host.write(host.file("settings.yml"), "prefix: \"&7[Old] \"\n");
        host.start();
        assertFalse(host.file("settings.yml").exists());
        assertTrue(read(host.file("lang/EN/settings.yml")).contains("[Old]"));
        assertTrue(logged(host, "INFO: Moved settings.yml to lang/EN/settings.yml"));
        assertEquals("[Old] Sold 10 items for $1000.", sellTen(host));
    }
}
