// Stand-in for the Bukkit API, not the real thing: the materials the plug-in names or prices.
package org.bukkit;

public enum Material {
    AIR,
    // Priced by default
    DIAMOND, IRON_INGOT, GOLD_INGOT, EMERALD, COAL, OAK_LOG, STONE, DIRT, WHEAT, BREAD, APPLE, COBBLESTONE,
    REDSTONE, LAPIS_LAZULI, NETHERITE_INGOT, COPPER_INGOT, SAND, GLASS, OAK_PLANKS, BEEF, COOKED_BEEF,
    PORKCHOP, COOKED_PORKCHOP, CHICKEN, COOKED_CHICKEN, CARROT, POTATO, BAKED_POTATO, SUGAR_CANE, PAPER,
    BOOK, LEATHER, FEATHER, EGG, STRING, BONE, ARROW, BOW, FISHING_ROD, SHIELD, BUCKET, WATER_BUCKET,
    LAVA_BUCKET, MILK_BUCKET, TORCH, FURNACE, CRAFTING_TABLE, CHEST, ENCHANTED_BOOK,
    // Menu buttons and category icons
    NETHER_STAR, GRAY_STAINED_GLASS_PANE, RED_WOOL, LIME_WOOL, BARRIER, EMERALD_BLOCK, DIAMOND_ORE,
    HAY_BLOCK, BRICKS, IRON_PICKAXE, TERRACOTTA;

    /** The material of exactly that name, or null. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) return material;
        }
        return null;
    }
}
