/*
 * Sells a container's contents when a player right-clicks it with the sell axe in the main hand.
 * The handler checks the config switch, the item, the block, the permission, a cooldown stored per
 * player in lastUse and the economy, in that order. It then takes every stack with a positive unit
 * price out of the container and hands them to SellService.sell with the container inventory. The
 * result selects the message and sound, and a successful sale spends one use from the axe's lore.
 */
package net.beltaza.sell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.sell.lib.economy.EconomyHook;
import net.beltaza.sell.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Right-clicking any container with the sell axe sells its contents. */
public final class SellAxeListener implements Listener {

    /**
     * Matches a colour-stripped, trimmed lore line such as "12 uses", in any case.
     */
    private static final Pattern USES = Pattern.compile("^(\\d+)\\s+uses$", Pattern.CASE_INSENSITIVE);

    private final SellPlugin plugin;
    /**
     * Time of each player's last use that actually took items out, keyed by player UUID.
     */
    private final Map<UUID, Long> lastUse = new HashMap<>();

    public SellAxeListener(SellPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only the main-hand right-click on a block is handled, so a click reported for both hands
        // is acted on once.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!plugin.yaml().getBoolean("sell-axe.enabled", true)) {
            return;
        }

        Player player = event.getPlayer();
        if (!isSellAxe(player.getInventory().getItemInMainHand())) {
            return;
        }

        Block block = event.getClickedBlock();
        if (block == null || !(block.getState() instanceof Container container)) {
            return;
        }
        // The event is cancelled as soon as the axe hits a container, so even a refused click does
        // not open it.
        event.setCancelled(true);

        String perm = plugin.yaml().getString("sell-axe.permission", "");
        if (perm != null && !perm.isEmpty() && !player.hasPermission(perm)) {
            plugin.send(player, "sell-axe-no-permission");
            plugin.sound("rejected").play(player);
            return;
        }

        // Cooldown
        long cooldown = plugin.yaml().getLong("sell-axe.cooldown-millis", -1);
        if (cooldown < 0) {
            cooldown = Math.max(0, plugin.yaml().getLong("sell-axe.cooldown-seconds", 1)) * 1000L;
        }
        long now = System.currentTimeMillis();
        Long last = lastUse.get(player.getUniqueId());
        // A cooldown of 0 disables the check.
        if (cooldown > 0 && last != null && now - last < cooldown) {
            return;
        }

        if (!plugin.economy().available()) {
            plugin.send(player, "no-economy");
            plugin.sound("rejected").play(player);
            return;
        }

        // Take the sellable contents out of the container
        Inventory inv = container.getInventory();
        List<ItemStack> taken = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            if (plugin.service().unitPrice(item) <= 0) {
                continue; // Unsellable items stay in the container
            }
            // Each stack is cloned before its slot is cleared, so the list keeps the items once
            // the container no longer holds them.
            taken.add(item.clone());
            inv.setItem(i, null);
        }
        if (taken.isEmpty()) {
            plugin.send(player, "sell-axe-empty");
            plugin.sound("rejected").play(player);
            return;
        }

        // The cooldown only starts once something was taken, so clicking an empty container can be
        // repeated at once.
        lastUse.put(player.getUniqueId(), now);

        SellService.Result result = plugin.service().sell(player, taken, inv);
        // A sale takes precedence over the other outcomes; any outcome that is not a refusal or a
        // missing economy is reported as empty.
        if (result.itemsSold() > 0) {
            plugin.send(player, "sell-axe-sold", Map.of(
                    "items", String.valueOf(result.itemsSold()),
                    "price", EconomyHook.format(result.earned())));
            plugin.sound("sold").play(player);
            // A use is spent only when at least one item sold.
            spendUse(player);
        } else if (result.wasRefused()) {
            plugin.send(player, "economy-refused", Map.of("reason", result.refused()));
            plugin.sound("rejected").play(player);
        } else if (result.noEconomy()) {
            plugin.send(player, "no-economy");
            plugin.sound("rejected").play(player);
        } else {
            plugin.send(player, "sell-axe-empty");
            plugin.sound("rejected").play(player);
        }
    }

    /**
     * An item counts as the sell axe when it carries the persistent tag, or when its
     * display name contains the configured text.
     */
    private boolean isSellAxe(ItemStack item) {
        // The persistent tag is checked first. The name match strips the display name with
        // Text.strip and compares both sides in upper case, so "special sell axe" matches the
        // default.
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        if (meta.getPersistentDataContainer().has(plugin.sellAxeKey(), PersistentDataType.BYTE)) {
            return true;
        }
        if (!meta.hasDisplayName()) {
            return false;
        }
        String contains = plugin.yaml().getString("sell-axe.name-contains", "SPECIAL SELL AXE");
        return plain(meta.getDisplayName()).toUpperCase(Locale.ROOT)
                .contains(contains.toUpperCase(Locale.ROOT));
    }

    /** Decrement the "N uses" lore line; the axe breaks at zero. */
    private void spendUse(Player player) {
        // Only the first matching lore line is changed. An axe without such a line is never used
        // up.
        ItemStack axe = player.getInventory().getItemInMainHand();
        ItemMeta meta = axe.getItemMeta();
        if (meta == null || meta.getLore() == null) {
            return;
        }
        List<String> lore = new ArrayList<>(meta.getLore());
        for (int i = 0; i < lore.size(); i++) {
            String line = plain(lore.get(i)).trim();
            Matcher matcher = USES.matcher(line);
            if (!matcher.matches()) {
                continue;
            }
            // A line of "3 uses" becomes "2 uses"; a line of "1 uses" reaches 0, and the main hand
            // is then replaced with air and a break sound plays.
            long uses = Long.parseLong(matcher.group(1)) - 1;
            if (uses <= 0) {
                player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
                player.playSound(player.getLocation(), "entity.item.break", 1.0f, 1.0f);
                return;
            }
            lore.set(i, Text.item("&7" + uses + " uses"));
            meta.setLore(lore);
            axe.setItemMeta(meta);
            return;
        }
    }

    private static String plain(String text) {
        return Text.strip(text);
    }
}
