/*
 * Test harness that wraps one StandInServer rooted in a folder and loads and enables the plugin
 * from the test class path. It reads and writes files under plugins/SKSell and runs command lines
 * as the console or a player. It reads back chat, console output, balances, logs and menu titles.
 * Files written before start are what the plugin sees on enable, and setting writes a value then
 * reloads so the change takes effect.
 */
package net.beltaza.sell;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import net.beltaza.sell.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import standin.server.StandInPlayer;
import standin.server.StandInServer;

/** Tests: a stand-in server in a folder of its own, with SKSell loaded from the class path's plugin.yml. */
final class Host {

    final File root;
    /**
     * Replaced by restart, so read host.server again after a restart rather than keeping an
     * earlier reference.
     */
    StandInServer server;
    /**
     * Null until start; log() reads this plugin's log lines.
     */
    JavaPlugin plugin;

    Host(File root) {
        this.root = root;
        this.server = new StandInServer(root);
    }

    /** The stand-in economy, PlaceholderAPI and SKOrders, then SKSell. */
    static Host started(File root) {
        Host host = new Host(root);
        host.server.addStandIns();
        // The extra plugins are added before start, so they are present when the plugin enables.
        return host.start();
    }

    Host start() {
        // Loads the plugin through the test class loader, which finds the plugin.yml on the class
        // path.
        plugin = server.load(Host.class.getClassLoader());
        server.enable(plugin);
        return this;
    }

    /** Stops this server and starts a new one on the same folder. */
    Host restart() {
        // The old server is shut down first, and the new one is built on the same root, so files
        // on disk carry over.
        server.shutdown();
        server = new StandInServer(root);
        server.addStandIns();
        return start();
    }

    File file(String path) {
        return new File(root, "plugins/SKSell/" + path);
    }

    /** Sets an option in lang/EN/settings.yml (or another file of the data folder) on disk. */
    void set(String path, String key, Object value) {
        // Loads the file if it exists, or else starts from an empty YAML, then sets the key and
        // saves. A parse or IO failure becomes IllegalStateException. The plugin is not reloaded
        // here.
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            if (file(path).isFile()) {
                yaml.load(file(path));
            }
            yaml.set(key, value);
            yaml.save(file(path));
        } catch (IOException | InvalidConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets an option of settings.yml and reloads, as an admin would. */
    void setting(String key, Object value) {
        set("lang/EN/settings.yml", key, value);
        // Uses the same reload command an admin uses, so the new value is read through the normal
        // reload path.
        console("sksell reload");
    }

    StandInPlayer join(String name) {
        return server.join(name);
    }

    void console(String line) {
        server.dispatchCommand(server.getConsoleSender(), line);
    }

    void as(StandInPlayer player, String line) {
        server.dispatchCommand(player, line);
    }

    /** The player's last chat line without colours, or "" when none came. */
    static String last(StandInPlayer player) {
        List<String> messages = player.messages();
        return messages.isEmpty() ? "" : Text.strip(messages.get(messages.size() - 1));
    }

    String lastConsole() {
        List<String> messages = server.getConsoleSender().messages();
        // Same as last, but for the console sender, whose list holds every line since start, so
        // only the newest is returned.
        return messages.isEmpty() ? "" : Text.strip(messages.get(messages.size() - 1));
    }

    /** The player sells that stack from the main hand (/sell hand). */
    void sellHand(StandInPlayer player, Material material, int amount) {
        // Overwrites whatever was in the main hand before the command runs.
        player.getInventory().setItemInMainHand(item(material, amount));
        as(player, "sell hand");
    }

    double money(StandInPlayer player) {
        return server.economy().getBalance(player);
    }

    List<String> log() {
        return server.log(plugin);
    }

    static ItemStack item(Material material, int amount) {
        return new ItemStack(material, amount);
    }

    /** The title of the player's open menu without colours. */
    static String title(StandInPlayer player) {
        // The cast to StandInInventory gives access to the title, and it expects the player to
        // have a menu open.
        return Text.strip(((standin.server.StandInInventory) player.getOpenInventory().getTopInventory()).title());
    }

    static void write(File file, String text) {
        try {
            // Parent folders are made first, so a test can write lang/EN files before the plugin
            // has created them; an existing file is overwritten.
            file.getParentFile().mkdirs();
            java.nio.file.Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
