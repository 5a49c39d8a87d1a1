/*
 * Tests how sell data in plugins/SKSell/data/storage.yml persists: a restart round trip, the timed
 * save run off the main thread, a one-time takeover of the old selldata.yml, skipped bad rows and
 * a retried failed write. papi() reads three placeholders as one probe of loaded state: total
 * items, the worth-lore switch and the Ores value. storage() reads the file, or "" while it is
 * missing, and soon() polls until a save appears.
 */
package net.beltaza.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class StorageTest {
    /**
     * The name-based UUID of "OfflinePlayer:Alex", the form Bukkit gives offline players. Rows
     * written under it must be the ones join("Alex") later loads.
     */
    static final String ALEX = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()).toString();
    @TempDir File dir;

    static String papi(Host host, StandInPlayer p) {
        // Gives "items worth-lore ores", e.g. "10 false 1000" after 10 diamonds are sold and worth
        // lore is off.
        return host.server.placeholderApi().setPlaceholders(p, "%sksell_total_items% %sksell_worth_lore% %sksell_value_ores%");
    }

    String storage() {
        try {
            File f = new File(dir, "plugins/SKSell/data/storage.yml");
            return f.isFile() ? Files.readString(f.toPath()) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static boolean soon(BooleanSupplier check) throws InterruptedException {
        // Polls up to 250 × 20 ms, about 5 s, stopping early once the check holds. The final call
        // decides the result.
        for (int i = 0; i < 250 && !check.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return check.getAsBoolean();
    }

    Host every30s() {
        Host host = new Host(dir);
        host.server.addStandIns();
        // 30 s is 600 ticks at 20 ticks a second; the timer test relies on that.
        host.set("lang/EN/settings.yml", "data.save-interval-seconds", 30);
        return host.start();
    }

    // Sales and the worth-lore switch survive stop and start.
    @Test
    void salesAndWorthLoreSurviveRestart() {
        Host host = Host.started(dir);
        StandInPlayer alex = host.join("Alex");
        host.sellHand(alex, Material.DIAMOND, 10);
        host.as(alex, "worthlore");
        host.restart();
        assertEquals("10 false 1000", papi(host, host.join("Alex")));
    }

    // The save timer writes on its interval (asynchronously), stop writes the rest.
    @Test
    void timerSavesOnItsIntervalAndStopSavesTheRest() throws Exception {
        Host host = every30s();
        StandInPlayer alex = host.join("Alex");
        host.sellHand(alex, Material.DIAMOND, 10);
        host.server.tick(599);
        // 599 ticks is one short of the interval. The 200 ms wait gives a stray asynchronous write
        // time to land, so the absence of DIAMOND means something.
        Thread.sleep(200);
        assertFalse(storage().contains("DIAMOND"));
        host.server.tick();
        assertTrue(soon(() -> storage().contains("DIAMOND")), storage());
        // Sold after the timed save, so only the save on shutdown can write STONE.
        host.sellHand(alex, Material.STONE, 64);
        host.server.shutdown();
        assertTrue(storage().contains("STONE"), storage());
    }

    // data/selldata.yml is migrated once, bad rows and materials skipped, file renamed.
    @Test
    void oldSellDataIsTakenOverOnce() {
        Host host = new Host(dir);
        host.server.addStandIns();
        // Old layout: players.<uuid> with worth-lore, categories and history. The lowercase
        // "diamond" must still be read, UNOBTAINIUM is skipped, and the row "not-a-uuid" is not
        // counted among the moved records.
        Host.write(host.file("data/selldata.yml"), "players:\n  " + ALEX + ":\n    worth-lore: false\n    categories:\n      Ores: 1500\n"
            + "    history:\n      diamond: {amount: 10, earned: 1000}\n      UNOBTAINIUM: {amount: 3, earned: 3}\n"
            + "  not-a-uuid:\n    worth-lore: false\n");
        host.start();
        // Ores 1500 comes from the stored categories, not from the $1000 earned in history.
        assertEquals("10 false 1500", papi(host, host.join("Alex")));
        assertTrue(host.log().contains("INFO: Moved 1 player records out of the old selldata.yml."), host.log().toString());
        assertTrue(host.log().stream().anyMatch(l -> l.startsWith("WARNING: ") && l.endsWith("selldata.yml: 1 history entries skipped, not usable as an item: UNOBTAINIUM")));
        assertTrue(host.file("data/selldata.yml.migrated").isFile());
        assertFalse(host.file("data/selldata.yml").exists());
        // The file was renamed to .migrated, so the restart must not move the records again, while
        // the data stays the same.
        host.restart();
        assertEquals("10 false 1500", papi(host, host.join("Alex")));
        assertTrue(host.log().stream().noneMatch(l -> l.contains("Moved")));
    }

    // Storage rows without a UUID and unknown materials are skipped and logged.
    @Test
    void unreadableStorageRowsAreSkipped() {
        Host host = new Host(dir);
        host.server.addStandIns();
        // New layout: sell.<uuid>.hist with quoted numbers. The row without a UUID and UNOBTAINIUM
        // are the 2 unreadable entries.
        Host.write(host.file("data/storage.yml"), "sell:\n  not-a-uuid:\n    worth-lore: 'false'\n  " + ALEX + ":\n"
            + "    hist:\n      DIAMOND: {amount: '4', earned: '400'}\n      UNOBTAINIUM: {amount: '1', earned: '1'}\n");
        host.start();
        // The amount '4' is read from a string. Worth lore is true because Alex's row does not set
        // it, and Ores is 0 because no categories are stored.
        assertEquals("4 true 0", papi(host, host.join("Alex")));
        assertTrue(host.log().contains("WARNING: sell data: 1 history entries skipped, not usable as an item: UNOBTAINIUM"), host.log().toString());
        assertTrue(host.log().contains("INFO: Loaded sell data for 1 players (2 unreadable entries skipped)."));
    }

    // A failed write (a plain file where data/ belongs) is logged and retried on the next save.
    @Test
    void failedWriteIsLoggedAndRetried() throws Exception {
        Host host = every30s();
        StandInPlayer alex = host.join("Alex");
        host.sellHand(alex, Material.DIAMOND, 10);
        File data = host.file("data");
        // A plain file named data blocks the folder, so the first timed save fails. Once it is
        // deleted, the next 600 ticks write normally.
        Files.writeString(data.toPath(), "in the way");
        host.server.tick(600);
        assertTrue(soon(() -> host.log().stream().anyMatch(l -> l.startsWith("SEVERE: Could not save sell data - will retry"))));
        Files.delete(data.toPath());
        host.server.tick(600);
        assertTrue(soon(() -> storage().contains("DIAMOND")));
    }
}
