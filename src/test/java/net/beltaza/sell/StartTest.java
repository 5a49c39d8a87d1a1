/*
 * Checks what the plugin's start leaves behind: the default files, the Vault hook, no plugin.yml
 * warning, a rate service in the ServicesManager, a cancelled worth-menu click, and storage
 * written on stop. It also checks that a sell.sk script under Skript's folder stops the start and
 * leaves selling off.
 */
package net.beltaza.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.ToDoubleBiFunction;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class StartTest {
    @TempDir File dir;

    // First start writes the files, hooks economy, commands, listeners and rates; stop saves.
    @Test
    @SuppressWarnings("unchecked")
    void firstStartAndStop() throws Exception {
        Host host = Host.started(dir);
        for (String f : new String[] {"config.yml", "lang/EN/settings.yml", "prices.yml", "lang/EN/menu-worth.yml",
                "lang/EN/menu-sell.yml", "lang/EN/menu-history.yml", "lang/EN/menu-multiplier.yml",
                "lang/EN/menu-category.yml", "lang/EN/menu-progress.yml"}) {
            assertTrue(host.file(f).isFile(), f);
        }
        assertTrue(host.log().contains("INFO: Economy hooked through Vault: Vault."), host.log().toString());
        assertTrue(host.log().contains("INFO: SKSell 1.0.0 enabled."));
        assertFalse(host.log().stream().anyMatch(l -> l.contains("missing from plugin.yml")));
        StandInPlayer alex = host.join("Alex");
        ToDoubleBiFunction<org.bukkit.entity.Player, Material> rates =
                host.server.getServicesManager().load(ToDoubleBiFunction.class);
        assertEquals(1.0, rates.applyAsDouble(alex, Material.DIAMOND));
        host.as(alex, "worth");
        // The click on slot 49 of the worth menu must be cancelled, so items cannot be taken from
        // it.
        assertTrue(host.server.click(alex, 49, ClickType.LEFT).isCancelled());
        host.sellHand(alex, Material.DIAMOND, 10);
        assertEquals(1.1, rates.applyAsDouble(alex, Material.DIAMOND), 1e-9);
        // Reading the file only after shutdown checks the save on stop: it must hold Alex's UUID
        // and DIAMOND.
        host.server.shutdown();
        String data = Files.readString(host.file("data/storage.yml").toPath());
        assertTrue(data.contains(alex.getUniqueId().toString()) && data.contains("DIAMOND"), data);
    }

    // A Skript sell.sk beside the data folder stops the start.
    @Test
    void refusesBesideSkript() {
        // An empty file is enough to stop the start.
        Host.write(new File(dir, "plugins/Skript/scripts/sell.sk"), "");
        Host host = new Host(dir);
        host.server.addStandIns();
        host.start();
        assertTrue(host.log().stream().anyMatch(l -> l.startsWith("SEVERE: plugins/Skript/scripts/sell.sk")));
        assertFalse(host.plugin.isEnabled());
        StandInPlayer alex = host.join("Alex");
        // With the plugin disabled, nothing is paid and the stack stays whole.
        host.sellHand(alex, Material.DIAMOND, 10);
        assertEquals(0.0, host.money(alex));
        assertEquals(10, alex.getInventory().getItemInMainHand().getAmount());
    }
}
