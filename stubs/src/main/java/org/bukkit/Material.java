// Stand-in: org.bukkit.Material (written for this project from the plugin's calls; not the real API).
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Item and block types. The number is the max stack size: 0 for air, -1 for blocks that are no item. */
public enum Material {
    AIR(0), WATER(-1), LAVA(-1), FIRE(-1),
    // blocks
    STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, OAK_LOG, OAK_PLANKS, GLASS, OBSIDIAN, HAY_BLOCK, WHITE_WOOL,
    COAL_BLOCK, IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, LAPIS_BLOCK, REDSTONE_BLOCK, NETHERITE_BLOCK,
    CHEST, BARREL, HOPPER, BARRIER, OAK_FENCE, OAK_FENCE_GATE, IRON_DOOR, PLAYER_HEAD,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE,
    // items
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, COPPER_INGOT, NETHERITE_INGOT, NETHERITE_SCRAP, COAL, CHARCOAL,
    LAPIS_LAZULI, QUARTZ, AMETHYST_SHARD, GOLD_NUGGET, IRON_NUGGET, REDSTONE, NETHER_STAR, GLOWSTONE_DUST,
    PAPER, BOOK, LEATHER, STRING, STICK, BONE, FEATHER, GUNPOWDER, SLIME_BALL, BLAZE_ROD, ENDER_EYE,
    WHEAT, APPLE, CARROT, GOLDEN_CARROT, SUGAR, BREAD, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, EXPERIENCE_BOTTLE,
    GRAY_DYE, LIME_DYE, NAME_TAG, LEAD, COMPASS, CLOCK,
    ENDER_PEARL(16), EGG(16), SNOWBALL(16), BUCKET(16),
    SADDLE(1), LAVA_BUCKET(1), WATER_BUCKET(1), WRITABLE_BOOK(1), TOTEM_OF_UNDYING(1), DIAMOND_SWORD(1),
    LEATHER_HORSE_ARMOR(1), IRON_HORSE_ARMOR(1), GOLDEN_HORSE_ARMOR(1), DIAMOND_HORSE_ARMOR(1),
    HORSE_SPAWN_EGG, DONKEY_SPAWN_EGG, MULE_SPAWN_EGG, LLAMA_SPAWN_EGG, TRADER_LLAMA_SPAWN_EGG,
    SKELETON_HORSE_SPAWN_EGG, ZOMBIE_HORSE_SPAWN_EGG, CAMEL_SPAWN_EGG;

    private static final Map<String, Material> BY_NAME = new HashMap<>();
    static {
        for (Material m : values()) BY_NAME.put(m.name(), m);
    }

    private final int maxStack;

    Material() { this(64); }

    Material(int maxStack) { this.maxStack = maxStack; }

    public boolean isAir() { return maxStack == 0; }

    public boolean isItem() { return maxStack > 0; }

    public int getMaxStackSize() { return Math.max(0, maxStack); }

    /** "diamond", "minecraft:oak_log", "Oak Log" all match; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, unlike Bukkit, which throws.
        if (name == null) return null;
        // Trimming first and matching the prefix in any case go beyond Bukkit, which neither trims
        // nor strips a prefix other than lower-case "minecraft:".
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring(10);
        return BY_NAME.get(key.replaceAll("\\s+", "_").replaceAll("\\W", ""));
    }
}
