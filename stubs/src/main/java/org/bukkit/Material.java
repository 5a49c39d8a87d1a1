// Stand-in for Bukkit's Material (no registry serves Bukkit here): only the materials the stand-in knows, with real stack sizes and durability.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Material {
    AIR, CAVE_AIR, WATER, LAVA, FIRE, LEGACY_STONE,
    STONE, COBBLESTONE, STONE_SLAB, STONE_BRICKS, GRANITE, DIRT, GRASS_BLOCK, SAND, GRAVEL, CLAY_BALL, BRICK,
    GLASS, GLASS_PANE, WHITE_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, OAK_LOG, STRIPPED_OAK_LOG, OAK_PLANKS, STICK, CHEST, BARREL, HOPPER,
    CRAFTING_TABLE, COAL, COAL_ORE, IRON_ORE, RAW_IRON, IRON_NUGGET, IRON_INGOT, IRON_BLOCK, IRON_BARS, GOLD_NUGGET,
    GOLD_INGOT, GOLD_BLOCK, DIAMOND, DIAMOND_ORE, DIAMOND_BLOCK, EMERALD, EMERALD_BLOCK, LAPIS_LAZULI, REDSTONE,
    GLOWSTONE_DUST, NETHERITE_INGOT, QUARTZ, COPPER_BLOCK, EXPOSED_COPPER, WEATHERED_COPPER, OXIDIZED_COPPER,
    WHITE_CONCRETE, WHITE_CONCRETE_POWDER, WHITE_WOOL, LIGHT_BLUE_WOOL, LIGHT, LIGHTNING_ROD, WHEAT, WHEAT_SEEDS, BREAD,
    CARROT, GOLDEN_CARROT, POTATO, BAKED_POTATO, SUGAR_CANE, SUGAR, PUMPKIN, MELON_SLICE, GLISTERING_MELON_SLICE, APPLE,
    KELP, DRIED_KELP, DRIED_KELP_BLOCK, COOKED_BEEF, BEEF, BONE, BONE_MEAL, BONE_BLOCK, ROTTEN_FLESH, STRING, COBWEB,
    SPIDER_EYE, FERMENTED_SPIDER_EYE, GUNPOWDER, SLIME_BALL, SLIME_BLOCK, ENDER_PEARL(16), BLAZE_ROD, BLAZE_POWDER,
    GHAST_TEAR, MAGMA_CREAM, NETHER_WART, RABBIT_FOOT, PUFFERFISH, PHANTOM_MEMBRANE, BREEZE_ROD, DRAGON_BREATH,
    GLASS_BOTTLE, POTION(1), SPLASH_POTION(1), LINGERING_POTION(1), TURTLE_HELMET(1, 275), DIAMOND_SWORD(1, 1561),
    DIAMOND_PICKAXE(1, 1561), DIAMOND_AXE(1, 1561), IRON_SWORD(1, 250), IRON_PICKAXE(1, 250), IRON_HELMET(1, 165),
    IRON_CHESTPLATE(1, 240), WOODEN_AXE(1, 59), BOW(1, 384), ELYTRA(1, 432), BOOK, PAPER, ENCHANTED_BOOK(1), NAME_TAG,
    SHULKER_BOX(1), WHITE_SHULKER_BOX(1), BUNDLE(1), BEDROCK, BARRIER, COMMAND_BLOCK, SPAWNER, DRAGON_EGG, PLAYER_HEAD,
    EGG(16), SNOWBALL(16);

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material m : values()) {
            BY_NAME.put(m.name(), m);
        }
    }

    private final int maxStack;
    private final short durability;

    Material() {
        this(64, 0);
    }

    Material(int maxStack) {
        this(maxStack, 0);
    }

    Material(int maxStack, int durability) {
        this.maxStack = maxStack;
        this.durability = (short) durability;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }

    /** Whether the material exists as an item: not for fluids, fire, cave air or legacy names. */
    public boolean isItem() {
        return switch (this) {
            case CAVE_AIR, WATER, LAVA, FIRE, LEGACY_STONE -> false;
            default -> true;
        };
    }

    public boolean isLegacy() {
        return name().startsWith("LEGACY_");
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public short getMaxDurability() {
        return durability;
    }

    /** The exact constant name, or null. */
    public static Material getMaterial(String name) {
        return name == null ? null : BY_NAME.get(name);
    }

    /** Lenient: "minecraft:" prefix, any case, spaces and dashes for underscores. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, unlike Bukkit, which throws.
        if (name == null) {
            return null;
        }
        String n = name.trim().toUpperCase(Locale.ROOT);
        // Unlike here, Bukkit neither trims the name nor accepts an upper-case prefix, since it
        // strips "minecraft:" before upper-casing.
        if (n.startsWith("MINECRAFT:")) {
            n = n.substring("MINECRAFT:".length());
        }
        // Dashes become underscores here, while Bukkit deletes them with all other non-word
        // characters.
        return getMaterial(n.replaceAll("[\\s-]+", "_"));
    }
}
