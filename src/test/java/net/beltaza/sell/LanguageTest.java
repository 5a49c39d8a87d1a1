/*
 * Checks that a language setting in an old root settings.yml carries over on first start. The
 * value is written into config.yml, and a missing DE translation is warned about. A lang/DE folder
 * is still created, and messages fall back to English.
 */
package net.beltaza.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class LanguageTest {
    @TempDir File dir;

    // Language of an old settings.yml goes into a new config.yml; DE falls back to English (own JVM: cached language).
    @Test
    void oldLanguageIsCarriedIntoConfigAndGermanFallsBackToEnglish() throws Exception {
        Host host = new Host(dir);
        host.server.addStandIns();
        // Written before start, so the plugin finds only the old file on its first enable.
        Host.write(host.file("settings.yml"), "language: DE\n");
        host.start();
        assertTrue(Files.readString(host.file("config.yml").toPath()).contains("\nlanguage: DE\n"));
        assertTrue(host.log().contains("INFO: Carried your old language setting (DE) over into config.yml."));
        assertTrue(host.log().stream().anyMatch(l -> l.startsWith("WARNING: No DE translation shipped with this plugin - using English.")));
        assertTrue(host.file("lang/DE/settings.yml").isFile());
        StandInPlayer alex = host.join("Alex");
        host.sellHand(alex, Material.DIAMOND, 10);
        // The English prefix and wording show that the fallback took effect.
        assertEquals("[Sell] Sold 10 items for $1000.", Host.last(alex));
    }
}
