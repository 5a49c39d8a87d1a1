/*
 * Checks the plugin's PlaceholderAPI values and the rate function it registers with the Bukkit
 * services manager, after real sales through /sell hand. The ores multiplier rises to 1.1 once
 * diamonds are sold, and other categories stay at 1.
 */
package net.beltaza.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.function.ToDoubleBiFunction;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class PlaceholdersTest {
    @TempDir File dir;

    @Test // totals, category multiplier and hand worth after a sale
    void placeholders() {
        Host host = Host.started(dir);
        StandInPlayer alex = host.join("Alex");
        String text = "%sksell_total_items% %sksell_total_earned% %sksell_multiplier_ores% %sksell_multiplier_farming%";
        // Before any sale, the totals are 0 and every multiplier is 1.
        assertEquals("0 0 1 1", PlaceholderAPI.setPlaceholders(alex, text));
        host.sellHand(alex, Material.DIAMOND, 10);
        host.sellHand(alex, Material.DIAMOND, 2);
        // 10 diamonds at $100 pay $1000 and raise the multiplier to 1.1, so the next 2 pay 2 ×
        // $110: 12 items and $1220.
        assertEquals("12 1220 1.1 1", PlaceholderAPI.setPlaceholders(alex, text));
        alex.getInventory().setItemInMainHand(Host.item(Material.DIRT, 3));
        // Hand worth covers the whole stack: 3 dirt give 0.75 and 3 iron ingots give 15.
        assertEquals("worth 0.75", PlaceholderAPI.setPlaceholders(alex, "worth %sksell_worth_hand%"));
        alex.getInventory().setItemInMainHand(Host.item(Material.IRON_INGOT, 3));
        assertEquals("worth 15", PlaceholderAPI.setPlaceholders(alex, "worth %sksell_worth_hand%"));
    }

    @Test // the rate service: category multiplier plus permission bonus; gone after disable
    @SuppressWarnings("unchecked")
    void rateService() {
        Host host = Host.started(dir);
        StandInPlayer alex = host.join("Alex");
        ToDoubleBiFunction<Player, Material> rate = host.server.getServicesManager().load(ToDoubleBiFunction.class);
        assertEquals(1.0, rate.applyAsDouble(alex, Material.DIAMOND), 1e-9);
        host.sellHand(alex, Material.DIAMOND, 10);
        assertEquals(1.1, rate.applyAsDouble(alex, Material.DIAMOND), 1e-9);
        assertEquals(1.0, rate.applyAsDouble(alex, Material.WHEAT), 1e-9);
        alex.setPermission("sksell.multiplier.5", true);
        // 1.15 matches the 1.1 earned in Ores plus 0.05 for sksell.multiplier.5.
        assertEquals(1.15, rate.applyAsDouble(alex, Material.EMERALD), 1e-9);
        host.server.disable(host.plugin);
        // Disabling the plugin removes the registration.
        assertNull(host.server.getServicesManager().load(ToDoubleBiFunction.class));
    }
}
