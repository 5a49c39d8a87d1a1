/*
 * Routes the plugin's player commands and the /sksell admin command through one executor,
 * switching on the lowercased registered command name rather than the typed label. Player commands
 * first turn away non-player senders. Each branch then checks its permission through allowed,
 * which sends the refusal itself, before it opens a freshly built menu, sells the held item or
 * toggles a setting. Admin subcommands reload the prices, show one material's price, give a sell
 * axe or print counts. Tab completion offers the same subcommands and filters every candidate list
 * through prefixed.
 */
package net.beltaza.sell;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.beltaza.sell.lib.economy.EconomyHook;
import net.beltaza.sell.lib.gui.Menu;
import net.beltaza.sell.lib.item.Items;
import net.beltaza.sell.lib.platform.Players;
import net.beltaza.sell.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Die Befehle des Plugins: {@code /worth}, {@code /sell}, {@code /sellhistory}, {@code /sellmulti}, {@code /sellprogress},
 * {@code /worthlore} sowie die Administration über {@code /sksell}.
 */
public final class SellCommands implements CommandExecutor, TabCompleter {

    /**
     * Supplies everything the commands use: messages, sounds, the price table, the per-player
     * store, the sell service and the YAML config.
     */
    private final SellPlugin plugin;

    public SellCommands(SellPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Switching on the registered name means every alias of a command reaches the same case.
        String name = command.getName().toLowerCase(Locale.ROOT);
        // This branch comes before the player check, so the console can run the admin subcommands
        // too.
        if (name.equals("sksell")) {
            return admin(sender, args);
        }
        if (!(sender instanceof Player player)) {
            plugin.send(sender, "players-only");
            return true;
        }
        switch (name) {
            // The supplier delays building the menu until open has checked the permission.
            case "worth" -> open(player, "sksell.worth", () -> new WorthMenu(player, plugin, 0));
            case "sell" -> {
                // Only the first argument matters: "hand" in any case sells the held item, and any
                // other argument, or none, opens the sell menu.
                if (args.length > 0 && args[0].equalsIgnoreCase("hand")) {
                    sellHand(player);
                } else {
                    open(player, "sksell.sell", () -> new SellMenu(player, plugin));
                }
            }
            case "sellhistory" -> {
                if (!allowed(player, "sksell.history")) return true;
                UUID target = player.getUniqueId();
                if (args.length > 0) {
                    if (!allowed(player, "sksell.history.others")) return true;
                    // Bukkit returns an OfflinePlayer for any name, even one never seen, so the
                    // hasPlayedBefore and isOnline test is what finds unknown names.
                    OfflinePlayer offline = plugin.getServer().getOfflinePlayer(args[0]);
                    if (!offline.hasPlayedBefore() && !offline.isOnline()) {
                        plugin.send(player, "history-unknown", Map.of("player", args[0]));
                        return true;
                    }
                    target = offline.getUniqueId();
                    // An empty history gets a message instead of an empty menu, and the message
                    // repeats the typed name.
                    if (plugin.store().get(target).historyEmpty()) {
                        plugin.send(player, "history-empty-other", Map.of("player", args[0]));
                        return true;
                    }
                } else if (plugin.store().get(target).historyEmpty()) {
                    plugin.send(player, "history-empty");
                    return true;
                }
                // The menu starts at page 0 and shows the target's history, which may belong to
                // another player.
                new HistoryMenu(player, plugin, 0, target).open();
                plugin.sound("menu-open").play(player);
            }
            case "sellmulti" -> {
                if (!allowed(player, "sksell.multiplier")) return true;
                if (!plugin.service().multipliersEnabled()) {
                    plugin.send(player, "multipliers-disabled");
                    return true;
                }
                new MultiplierMenu(player, plugin).open();
                plugin.sound("menu-open").play(player);
            }
            case "sellprogress" -> {
                if (!allowed(player, "sksell.progress")) return true;
                // With no argument, or when category returns null for it, the multiplier menu
                // opens instead of a progress menu.
                SellCategory category = args.length > 0 ? plugin.prices().category(args[0]) : null;
                if (category == null) {
                    new MultiplierMenu(player, plugin).open();
                } else {
                    new ProgressMenu(player, plugin, category.id()).open();
                }
                plugin.sound("menu-open").play(player);
            }
            case "worthlore" -> worthLore(player);
            default -> {
                // Returning false makes Bukkit show the command's usage text; every handled case
                // returns true, permission refusals included.
                return false;
            }
        }
        return true;
    }

    /** Öffnet ein Menü nach der Berechtigungsprüfung. */
    private void open(Player player, String permission, Supplier<Menu> menu) {
        if (!allowed(player, permission)) return;
        menu.get().open();
        plugin.sound("menu-open").play(player);
    }

    /** {@code /sell hand} — verkauft nur den Gegenstand in der Haupthand. */
    private void sellHand(Player player) {
        if (!allowed(player, "sksell.hand")) return;
        ItemStack hand = player.getInventory().getItemInMainHand();
        // An empty hand produces an air stack; the null check also covers a null return.
        if (hand == null || hand.getType().isAir()) {
            plugin.send(player, "hand-empty");
            plugin.sound("rejected").play(player);
            return;
        }
        // Gegenstand vor dem Verkauf aus der Hand entfernen.
        player.getInventory().setItemInMainHand(null);
        SellService.Result result = plugin.service().sell(player, List.of(hand));
        // Results are checked in this order: economy refusal, missing economy, then the counts.
        // SellMenu.onClose reports with the same messages.
        if (result.wasRefused()) {
            plugin.send(player, "economy-refused", Map.of("reason", result.refused()));
            plugin.sound("rejected").play(player);
            return;
        }
        if (result.noEconomy()) {
            plugin.send(player, "no-economy");
            plugin.sound("rejected").play(player);
            return;
        }
        if (result.itemsSold() > 0) {
            plugin.send(player, "sold", Map.of("items", String.valueOf(result.itemsSold()),
                    "price", EconomyHook.format(result.earned())));
            plugin.sound("sold").play(player);
            if (result.itemsRejected() > 0) {
                plugin.send(player, "partly-rejected", Map.of("items", String.valueOf(result.itemsRejected())));
            }
            // The cap message reports the items over the cap together with the configured number
            // of stacks.
            if (result.itemsOverCap() > 0) {
                plugin.send(player, "cap-reached", Map.of("items", String.valueOf(result.itemsOverCap()),
                        "stacks", String.valueOf(plugin.service().maxStacks())));
            }
        } else {
            plugin.send(player, "nothing-sold");
            plugin.sound("rejected").play(player);
        }
    }

    /** Prüft eine Berechtigung und meldet die Ablehnung selbst. */
    private boolean allowed(CommandSender sender, String node) {
        if (sender.hasPermission(node)) return true;
        // Callers simply return on false, because the refusal message has already been sent here.
        plugin.send(sender, "no-permission");
        return false;
    }

    private void worthLore(Player player) {
        if (!allowed(player, "sksell.worthlore")) return;
        if (!plugin.worthLoreService().enabled()) {
            plugin.send(player, "worth-lore-unavailable");
            return;
        }
        // The new state is the inverse of the stored flag, and toggle receives that target value,
        // so the message shown matches the state that was requested.
        boolean nowOn = !plugin.store().get(player.getUniqueId()).worthLore();
        plugin.worthLoreService().toggle(player, nowOn);
        plugin.send(player, nowOn ? "worth-lore-on" : "worth-lore-off");
        plugin.sound("click").play(player);
    }

    private boolean admin(CommandSender sender, String[] args) {
        // Every path returns true, so Bukkit never prints usage for /sksell; a missing or unknown
        // subcommand gets admin-usage instead.
        if (!allowed(sender, "sksell.admin")) return true;
        if (args.length == 0) {
            plugin.send(sender, "admin-usage");
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                plugin.reload();
                // The item count is read after reload, so it reflects the newly loaded prices.
                plugin.send(sender, "reloaded", Map.of("items", String.valueOf(plugin.prices().size())));
                // Fehlerhafte Dateien melden
                plugin.brokenFiles().forEach((file, line) -> plugin.send(sender, "file-broken",
                        Map.of("file", file, "line", line)));
            }
            case "price" -> {
                if (args.length < 2) {
                    plugin.send(sender, "admin-usage");
                    return true;
                }
                // The input is uppercased before matching, so "diamond_axe" and "DIAMOND_AXE"
                // resolve alike. A real material with no price is reported the same way as an
                // unknown name.
                Material material = Material.matchMaterial(args[1].toUpperCase(Locale.ROOT));
                if (material == null || !plugin.prices().hasPrice(material)) {
                    plugin.send(sender, "unknown-item", Map.of("input", args[1]));
                    return true;
                }
                SellCategory category = plugin.prices().categoryOf(material);
                plugin.send(sender, "price-info", Map.of(
                        "item", material.name().toLowerCase(Locale.ROOT).replace('_', ' '),
                        "price", SellService.formatPrice(plugin.prices().price(material)),
                        "category", category == null ? "-" : category.displayName()));
            }
            case "give" -> giveAxe(sender, args);
            case "info" -> plugin.send(sender, "info", Map.of(
                    "items", String.valueOf(plugin.prices().size()),
                    "categories", String.valueOf(plugin.prices().allCategories().size()),
                    "players", String.valueOf(plugin.store().size()),
                    "worth_lore", String.valueOf(plugin.worthLoreService().enabled())
            ));
            default -> plugin.send(sender, "admin-usage");
        }
        return true;
    }

    /** {@code /sksell give <spieler> [nutzungen]} — vergibt eine Verkaufsaxt. */
    private void giveAxe(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.send(sender, "give-usage");
            return;
        }
        // Only an exact name match of an online player is accepted.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            plugin.send(sender, "player-not-found", Map.of("player", args[1]));
            return;
        }
        // The use count comes from the config, falling back to 500. An optional third argument
        // overrides it; text that does not parse becomes 0, so "abc", "0" and "-5" are all
        // rejected as invalid-uses.
        int uses = plugin.yaml().getInt("sell-axe.give.uses", 500);
        if (args.length > 2) {
            try {
                uses = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                uses = 0;
            }
            if (uses < 1) {
                plugin.send(sender, "invalid-uses", Map.of("input", args[2]));
                return;
            }
        }
        // The material also comes from the config, and a value that does not resolve is reported
        // as broken-axe rather than silently replaced.
        String material = plugin.yaml().getString("sell-axe.give.material", "DIAMOND_AXE");
        ItemStack axe = buildAxe(material, uses);
        if (axe == null) {
            plugin.send(sender, "broken-axe", Map.of("input", material));
            return;
        }
        Items.give(target, axe);
        Map<String, String> placeholders = Map.of(
                "player", target.getName(),
                "name", SellService.plain(axeName()),
                "uses", String.valueOf(uses));
        // A sender who gives the axe to themselves gets only the axe-received message, not both.
        if (!target.equals(sender)) {
            plugin.send(sender, "axe-given", placeholders);
        }
        plugin.send(target, "axe-received", placeholders);
    }

    /** Baut die Axt: Name, Nutzungen in der Lore, Kennzeichen im PDC. */
    private ItemStack buildAxe(String material, int uses) {
        Material type = Material.matchMaterial(material.toUpperCase(Locale.ROOT));
        if (type == null || type.isAir()) return null;
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        meta.setDisplayName(Text.item(axeName()));
        meta.setLore(List.of(Text.item("&7" + uses + " uses")));
        meta.getPersistentDataContainer().set(plugin.sellAxeKey(), PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    private String axeName() {
        // The configured colour prefix is joined to the name-contains text. The same string
        // becomes the display name and, through SellService.plain, the name placeholder.
        return plugin.yaml().getString("sell-axe.give.name-color", "&#00B5FF&l")
                + plugin.yaml().getString("sell-axe.name-contains", "SPECIAL SELL AXE");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // /sell completes only "hand", only for the first argument and only for holders of
        // sksell.hand.
        if (command.getName().equalsIgnoreCase("sell")) {
            return args.length == 1 && sender.hasPermission("sksell.hand")
                    ? prefixed(List.of("hand"), args[0]) : List.of();
        }
        if (!command.getName().equalsIgnoreCase("sksell") || !sender.hasPermission("sksell.admin")) {
            return List.of();
        }
        // The first argument offers subcommands; give then offers visible player names followed by
        // sample use counts, and price offers lowercase material names in alphabetical order.
        if (args.length == 1) {
            return prefixed(List.of("reload", "price", "info", "give"), args[0]);
        }
        if (args[0].equalsIgnoreCase("give")) {
            return switch (args.length) {
                case 2 -> prefixed(visible(sender), args[1]);
                case 3 -> prefixed(List.of("100", "500", "1000"), args[2]);
                default -> List.of();
            };
        }
        if (args.length != 2 || !args[0].equalsIgnoreCase("price")) return List.of();
        List<String> names = new ArrayList<>();
        for (Material material : plugin.prices().view(SortMode.ALPHABETICAL)) {
            names.add(material.name().toLowerCase(Locale.ROOT));
        }
        return prefixed(names, args[1]);
    }

    /** Für den Absender sichtbare Spielernamen. */
    private static List<String> visible(CommandSender sender) {
        return Players.visibleNames(sender);
    }

    /**
     * Caps every completion list at 40 entries.
     */
    private static final int MAX_COMPLETIONS = 40;

    /**
     * Matches prefixes case-insensitively but returns values in their original casing, in input
     * order. An empty current matches everything up to the cap; for example, "R" against reload,
     * price, info, give gives [reload].
     */
    private static List<String> prefixed(List<String> values, String current) {
        String prefix = current.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (!value.toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
            result.add(value);
            if (result.size() >= MAX_COMPLETIONS) break;
        }
        return result;
    }
}
