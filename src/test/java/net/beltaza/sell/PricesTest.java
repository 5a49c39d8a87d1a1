/*
 * Checks how item prices are worked out. This covers automatic prices for unlisted items, caps
 * from recipes, the price factor, potions, enchantments, damage, renamed or tagged items and
 * filled containers. Prices are read either with /sksell price from the console, or as
 * %sksell_worth_hand_raw% for a built stack in Alex's hand, which prints the unrounded number.
 * Settings change through host.setting, which writes settings.yml and reloads, so each assertion
 * after it sees the new value.
 */
package net.beltaza.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class PricesTest {
    @TempDir File dir;
    Host host;
    StandInPlayer alex;

    /**
     * Every test calls this first; host and alex stay null until then.
     */
    private void start() {
        host = Host.started(dir);
        alex = host.join("Alex");
    }

    private String price(String item) {
        host.console("sksell price " + item);
        return host.lastConsole();
    }

    @SuppressWarnings("unchecked")
    private <M extends ItemMeta> String worth(Material type, Consumer<M> edit) {
        ItemStack stack = new ItemStack(type);
        M meta = (M) stack.getItemMeta();
        edit.accept(meta);
        stack.setItemMeta(meta);
        alex.getInventory().setItemInMainHand(stack);
        return PlaceholderAPI.setPlaceholders(alex, "%sksell_worth_hand_raw%");
    }

    private static Enchantment ench(String key) {
        return Registry.ENCHANTMENT.get(NamespacedKey.minecraft(key));
    }

    /**
     * Returns an edit that adds the given stacks to the item's container state and sets that state
     * back on the meta, so the contents belong to the item.
     */
    private static Consumer<BlockStateMeta> box(ItemStack... contents) {
        return meta -> {
            Container state = (Container) meta.getBlockState();
            state.getInventory().addItem(contents);
            meta.setBlockState(state);
        };
    }

    @Test
    void autoPricing() {
        start();
        assertEquals("[Sell] iron sword: $10 (Ores)", price("iron_sword"));
        assertEquals("[Sell] name tag: $1 (Blocks)", price("name_tag"));
        assertEquals("[Sell] light blue wool: $1 (Blocks)", price("light_blue_wool"));
        // These four report as not sellable with the shipped files.
        for (String never : new String[] {"bedrock", "command_block", "light", "wheat_seeds"}) {
            assertEquals("[Sell] '" + never + "' is not a sellable item.", price(never));
        }
    }

    @Test
    void recipeCaps() {
        start();
        // The slab at $0.50 is half of stone's $1.
        assertEquals("[Sell] stone slab: $0.50 (Blocks)", price("stone_slab"));
        assertEquals("[Sell] glass pane: $0.75 (Blocks)", price("glass_pane"));
        assertEquals("[Sell] iron bars: $1 (Blocks)", price("iron_bars"));
        assertEquals("[Sell] slime block: $36 (Blocks)", price("slime_block"));
        assertEquals("[Sell] bone block: $9 (Blocks)", price("bone_block"));
        assertEquals("[Sell] stone: $1 (Blocks)", price("stone"));
    }

    @Test
    void priceFactor() {
        start();
        // Factor 2 doubles iron bars and stone from $1 to $2.
        host.setting("selling.price-factor", 2);
        assertEquals("[Sell] iron bars: $2 (Blocks)", price("iron_bars"));
        assertEquals("[Sell] stone: $2 (Blocks)", price("stone"));
        // A non-number and 0 are each warned about, and the price falls back to factor 1.
        for (Object bad : new Object[] {"abc", 0}) {
            host.setting("selling.price-factor", bad);
            assertTrue(host.log().stream().anyMatch(l -> l.startsWith("WARNING: selling.price-factor in settings.yml is '" + bad + "'")));
            assertEquals("[Sell] stone: $1 (Blocks)", price("stone"));
        }
    }

    // strength costs water 1 + nether wart 2/3 + blaze powder 5/3, rounded down to 3; splash adds gunpowder 3/3
    @Test
    void potions() {
        start();
        assertEquals("1.0", worth(Material.POTION, (PotionMeta m) -> m.setBasePotionType(PotionType.WATER)));
        assertEquals("3.0", worth(Material.POTION, (PotionMeta m) -> m.setBasePotionType(PotionType.STRENGTH)));
        assertEquals("4.0", worth(Material.SPLASH_POTION, (PotionMeta m) -> m.setBasePotionType(PotionType.STRENGTH)));
        assertEquals("10.0", worth(Material.POTION, (PotionMeta m) -> m.setBasePotionType(PotionType.LUCK)));
    }

    @Test
    void enchantmentBonus() {
        start();
        Consumer<ItemMeta> sharp3 = m -> m.addEnchant(ench("sharpness"), 3, false);
        // With the bonus off, the enchantment adds nothing to the $150 sword.
        assertEquals("150.0", worth(Material.DIAMOND_SWORD, sharp3));
        host.setting("selling.enchantment-bonus.enabled", true);
        // With the bonus on, sharpness 3 plus a curse gives 195, which is 30% over 150.
        assertEquals("195.0", worth(Material.DIAMOND_SWORD, sharp3.andThen(m -> m.addEnchant(ench("binding_curse"), 1, false))));
        // Sharpness 10 ends at 225, which is 50% over 150.
        assertEquals("225.0", worth(Material.DIAMOND_SWORD, (ItemMeta m) -> m.addEnchant(ench("sharpness"), 10, true)));
        // Enchantments stored on a book count as well.
        assertEquals("1.2", worth(Material.ENCHANTED_BOOK, (EnchantmentStorageMeta m) -> m.addStoredEnchant(ench("sharpness"), 2, false)));
        host.setting("selling.enchantment-bonus.max-percent", 40);
        // With max-percent at 40, sharpness 5 gives 210, which is 40% over 150.
        assertEquals("210.0", worth(Material.DIAMOND_SWORD, (ItemMeta m) -> m.addEnchant(ench("sharpness"), 5, false)));
    }

    @Test
    void damagedItems() {
        start();
        Consumer<Damageable> damaged = m -> m.setDamage(50);
        // Damage of 50 cuts the $10 iron sword to 8 while scaling is on. With scaling off the full
        // 10 is paid, and refuse-damaged makes it worth 0.
        assertEquals("8.0", worth(Material.IRON_SWORD, damaged));
        host.setting("selling.scale-damaged-price", false);
        assertEquals("10.0", worth(Material.IRON_SWORD, damaged));
        host.setting("selling.refuse-damaged", true);
        assertEquals("0.0", worth(Material.IRON_SWORD, damaged));
    }

    @Test
    void renamedAndPluginItems() {
        start();
        // A renamed diamond and one carrying another plugin's data key are worth 0. The key in the
        // namespace used just below leaves the full $100.
        assertEquals("0.0", worth(Material.DIAMOND, (ItemMeta m) -> m.setDisplayName("Gem")));
        assertEquals("0.0", worth(Material.DIAMOND, (ItemMeta m) -> m.getPersistentDataContainer()
                .set(new NamespacedKey("otherplugin", "id"), PersistentDataType.BYTE, (byte) 1)));
        assertEquals("100.0", worth(Material.DIAMOND, (ItemMeta m) -> m.getPersistentDataContainer()
                .set(new NamespacedKey("antidupepro", "id"), PersistentDataType.BYTE, (byte) 1)));
    }

    @Test
    void filledContainers() {
        start();
        Consumer<BlockStateMeta> diamonds = box(new ItemStack(Material.DIAMOND, 10));
        // By default a shulker box pays for its 10 diamonds, $1000, without counting the box
        // itself. A bundle with 2 iron ingots pays 10.
        assertEquals("1000.0", worth(Material.SHULKER_BOX, diamonds));
        assertEquals("10.0", worth(Material.BUNDLE, (BundleMeta m) -> m.addItem(new ItemStack(Material.IRON_INGOT, 2))));
        host.setting("selling.filled-containers", "all");
        // With all, the box itself is added: 1000 + 50 = 1050.
        assertEquals("1050.0", worth(Material.SHULKER_BOX, diamonds));
        // Puts a box holding only bedrock in the hand. Selling it pays nothing and gives it back
        // with the bedrock still inside.
        worth(Material.SHULKER_BOX, box(new ItemStack(Material.BEDROCK)));
        host.as(alex, "sell hand");
        assertEquals(0.0, host.money(alex));
        ItemStack back = alex.getInventory().getItemInMainHand();
        assertTrue(((Container) ((BlockStateMeta) back.getItemMeta()).getBlockState()).getInventory().getItem(0).getType() == Material.BEDROCK);
        host.setting("selling.filled-containers", "refuse");
        // refuse makes a filled box worth 0, while an empty box carrying only lore still sells for
        // 50.
        assertEquals("0.0", worth(Material.SHULKER_BOX, diamonds));
        assertEquals("50.0", worth(Material.SHULKER_BOX, box().andThen(m -> m.setLore(List.of("Empty")))));
    }
}
