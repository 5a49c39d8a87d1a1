// Stand-in server's console (no game server can be had here): starts SKSell from its jar and acts for players line by line.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

import me.clip.placeholderapi.PlaceholderAPI;

/**
 * {@code java -jar standin-server.jar <plugin jar> [working folder]}: enables the stand-in economy, PlaceholderAPI and
 * SKOrders, then the plugin, ticks 20 times a second and reads console lines until {@code stop} or the end of input.
 */
public final class Main {

    private final StandInServer server;
    private int chests;

    private Main(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        File jar = new File(args.length > 0 ? args[0] : "target/SKSell.jar");
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "run"));
        server.setOutput(System.out::println);
        server.addStandIns();
        server.enable(server.load(jar));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();

        Main main = new Main(server);
        int waiting = 0;
        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            server.tick();
            if (waiting > 0) {
                waiting--;
            } else {
                String line;
                // Lines before a "wait N" run in the same tick. The loop then only ticks for N
                // more ticks, holding later lines in the queue. A real server console has no such
                // pause.
                while (waiting == 0 && (line = lines.poll()) != null) {
                    // Only leading blanks go: a trailing one asks tab completion for the next argument.
                    line = line.stripLeading();
                    if (line.isBlank()) {
                        continue;
                    }
                    if (line.strip().equals("stop")) {
                        server.shutdown();
                        System.out.println("stopped");
                        System.exit(0);
                    }
                    if (line.startsWith("wait ")) {
                        waiting = Integer.parseInt(line.substring(5).trim());
                    } else {
                        try {
                            main.run(line);
                        } catch (RuntimeException e) {
                            System.out.println("error: " + e);
                        }
                    }
                }
            }
            long rest = next - System.nanoTime();
            if (rest > 0) {
                TimeUnit.NANOSECONDS.sleep(rest);
            }
        }
    }

    private void run(String line) {
        String[] w = line.split("\\s+");
        StandInPlayer p = w.length > 1 ? server.getPlayerExact(w[1]) : null;
        String rest = w.length > 2 ? line.split("\\s+", 3)[2] : "";
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(need(p));
            case "op" -> need(p).setOp(true);
            case "perm" -> need(p).setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "as" -> server.dispatchCommand(need(p), rest.startsWith("/") ? rest.substring(1) : rest);
            case "tab" -> System.out.println(server.tabComplete(need(p), rest.startsWith("/") ? rest.substring(1) : rest));
            case "give" -> need(p).getInventory().addItem(item(Arrays.copyOfRange(w, 2, w.length)))
                .values().forEach(left -> p.getWorld().dropItemNaturally(p.getLocation(), left));
            case "held" -> server.held(need(p), Integer.parseInt(w[2]));
            case "gamemode" -> need(p).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "inv" -> print(need(p).getInventory(), 41);
            case "view" -> view(need(p));
            case "click" -> server.click(need(p), Integer.parseInt(w[2]),
                w.length > 3 && w[3].equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT);
            case "close" -> need(p).closeInventory();
            case "chest" -> chest(need(p), Arrays.copyOfRange(w, 2, w.length));
            case "pickup" -> server.pickup(need(p), item(new String[] {w[2]}));
            case "money" -> System.out.println(need(p).getName() + " money: " + server.economy().getBalance(p));
            case "refuse" -> server.economy().refuse(line.substring(6).trim());
            case "accept" -> server.economy().accept();
            case "order" -> server.orders().addOrder(material(w[1]), Integer.parseInt(w[2]), Double.parseDouble(w[3]));
            case "papi" -> System.out.println(PlaceholderAPI.setPlaceholders(need(p), rest));
            default -> server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
        }
    }

    private static StandInPlayer need(StandInPlayer player) {
        if (player == null) {
            throw new IllegalArgumentException("no such player online");
        }
        return player;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("unknown material " + name);
        }
        return material;
    }

    /** {@code material[:amount] [damage=N] [enchant=key:level] [potion=TYPE] [name=text] [contents=m:n,...]}. */
    private static ItemStack item(String[] spec) {
        String[] head = spec[0].split(":");
        ItemStack item = new ItemStack(material(head[0]), head.length > 1 ? Integer.parseInt(head[1]) : 1);
        ItemMeta meta = item.getItemMeta();
        for (int i = 1; i < spec.length; i++) {
            String[] kv = spec[i].split("=", 2);
            switch (kv[0]) {
                case "damage" -> ((Damageable) meta).setDamage(Integer.parseInt(kv[1]));
                case "enchant" -> {
                    String[] e = kv[1].split(":");
                    Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.fromString(e[0]));
                    int level = e.length > 1 ? Integer.parseInt(e[1]) : 1;
                    if (meta instanceof EnchantmentStorageMeta book) {
                        book.addStoredEnchant(enchantment, level, true);
                    } else {
                        meta.addEnchant(enchantment, level, true);
                    }
                }
                case "potion" -> ((PotionMeta) meta).setBasePotionType(PotionType.valueOf(kv[1].toUpperCase(Locale.ROOT)));
                case "name" -> meta.setDisplayName(kv[1].replace('_', ' '));
                case "contents" -> {
                    List<ItemStack> contents = Arrays.stream(kv[1].split(",")).map(s -> item(new String[] {s})).toList();
                    if (meta instanceof BundleMeta bundle) {
                        bundle.setItems(contents);
                    } else {
                        BlockStateMeta box = (BlockStateMeta) meta;
                        Container state = (Container) box.getBlockState();
                        contents.forEach(state.getInventory()::addItem);
                        box.setBlockState(state);
                    }
                }
                default -> throw new IllegalArgumentException("unknown item option " + spec[i]);
            }
        }
        item.setItemMeta(meta);
        return item;
    }

    /** A chest next to the last one, filled with the stacks; the player right-clicks it with the held item. */
    private void chest(StandInPlayer player, String[] stacks) {
        Block block = server.world().getBlockAt(chests++, 64, 0);
        block.setType(Material.CHEST);
        Inventory inventory = ((Container) block.getState()).getInventory();
        for (String stack : stacks) {
            inventory.addItem(item(new String[] {stack}));
        }
        server.rightClick(player, block);
        System.out.println("chest now holds:");
        print(inventory, inventory.getSize());
    }

    private void view(StandInPlayer player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        System.out.println(player.getName() + " view: " + (top instanceof StandInInventory inv ? inv.title() : top.getType()));
        print(top, top.getSize());
    }

    private static void print(Inventory inventory, int size) {
        for (int slot = 0; slot < size; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            System.out.println("  " + slot + ": " + item.getType() + " x" + item.getAmount()
                + (meta != null && meta.hasDisplayName() ? " '" + meta.getDisplayName() + "'" : "")
                + (meta != null && meta.hasLore() ? " " + meta.getLore() : ""));
        }
    }
}
