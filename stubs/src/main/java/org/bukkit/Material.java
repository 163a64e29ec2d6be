// Part of the stand-in for the Minecraft server: the block and item types (a selection of the game's).
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.data.CraftBlockData;

public enum Material
{
    // Air
    AIR('A'),
    CAVE_AIR('a'), VOID_AIR('a'),
    // Natural and building blocks
    STONE, GRANITE, DIORITE, ANDESITE, GRASS_BLOCK, DIRT, COARSE_DIRT, DIRT_PATH, COBBLESTONE, BEDROCK, SAND, GRAVEL, OAK_LOG,
    OAK_PLANKS, OAK_LEAVES, OAK_SAPLING, SHORT_GRASS, FERN, DANDELION, POPPY, WITHER_ROSE, CACTUS, BAMBOO, KELP, SEAGRASS, VINE,
    TWISTING_VINES, WEEPING_VINES, POINTED_DRIPSTONE, MUD, SOUL_SAND, ICE, PACKED_ICE, BLUE_ICE, SNOW_BLOCK, OBSIDIAN, NETHERRACK,
    END_STONE, COAL_ORE, IRON_ORE, DIAMOND_ORE, MAGMA_BLOCK, GLOWSTONE, BRICKS, SMOOTH_STONE, MAGENTA_GLAZED_TERRACOTTA,
    WHITE_WOOL, WHITE_CARPET, GLASS, GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE,
    PURPLE_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, IRON_BARS, DIAMOND_BLOCK, HONEY_BLOCK, SLIME_BLOCK, COBWEB, SCAFFOLDING,
    OAK_SLAB, STONE_SLAB, OAK_STAIRS, STONE_STAIRS, OAK_FENCE, OAK_FENCE_GATE, COBBLESTONE_WALL, OAK_DOOR, SPRUCE_DOOR, IRON_DOOR,
    OAK_TRAPDOOR, IRON_TRAPDOOR, LADDER,
    // Functional and redstone blocks
    TORCH, REDSTONE_TORCH, LEVER, OAK_BUTTON, STONE_BUTTON, STONE_PRESSURE_PLATE, RAIL, TRIPWIRE_HOOK, REPEATER, COMPARATOR,
    OBSERVER, PISTON, DROPPER, TARGET, TNT, CHEST, ENDER_CHEST, CRAFTING_TABLE, FURNACE, ANVIL, BEACON, LODESTONE, CAMPFIRE,
    SOUL_CAMPFIRE, OAK_SIGN, CRIMSON_SIGN, WARPED_SIGN, PLAYER_HEAD, WITHER_SKELETON_SKULL, COMMAND_BLOCK, STRUCTURE_BLOCK,
    STRUCTURE_VOID, JIGSAW, BARRIER, LIGHT,
    // Blocks without an item
    KELP_PLANT('x'), TALL_SEAGRASS('x'), TWISTING_VINES_PLANT('x'), WEEPING_VINES_PLANT('x'), CAVE_VINES('x'),
    CAVE_VINES_PLANT('x'), SWEET_BERRY_BUSH('x'), FIRE('x'), SOUL_FIRE('x'), POWDER_SNOW('x'), NETHER_PORTAL('x'),
    END_PORTAL('x'), END_GATEWAY('x'), BUBBLE_COLUMN('x'), REDSTONE_WIRE('x'), TRIPWIRE('x'), OAK_WALL_SIGN('x'),
    // Fluids
    WATER('l'), LAVA('l'),
    // Items
    APPLE('i'), GOLDEN_APPLE('i'), BREAD('i'), SUGAR('i'), STICK('i'), STRING('i'), FEATHER('i'), GUNPOWDER('i'), BONE('i'),
    ROTTEN_FLESH('i'), SLIME_BALL('i'), INK_SAC('i'), RABBIT_FOOT('i'), BLAZE_ROD('i'), ENDER_PEARL('i'), ENDER_EYE('i'),
    GLOWSTONE_DUST('i'), REDSTONE('i'), COAL('i'), IRON_INGOT('i'), GOLD_INGOT('i'), GOLD_NUGGET('i'), DIAMOND('i'), EMERALD('i'),
    PAPER('i'), BOOK('i'), WRITABLE_BOOK('i'), WRITTEN_BOOK('i'), MAP('i'), COMPASS('i'), CLOCK('i'), SPYGLASS('i'),
    NAME_TAG('i'), LEAD('i'), SNOWBALL('i'), EGG('i'), ARROW('i'), BOW('i'), FISHING_ROD('i'), SHIELD('i'), TRIDENT('i'),
    IRON_SWORD('i'), DIAMOND_SWORD('i'), LEATHER_HELMET('i'), LEATHER_CHESTPLATE('i'), LEATHER_LEGGINGS('i'), LEATHER_BOOTS('i'),
    IRON_HELMET('i'), IRON_CHESTPLATE('i'), IRON_LEGGINGS('i'), IRON_BOOTS('i'), CHAINMAIL_HELMET('i'), CHAINMAIL_CHESTPLATE('i'),
    CHAINMAIL_LEGGINGS('i'), CHAINMAIL_BOOTS('i'), DIAMOND_HELMET('i'), DIAMOND_CHESTPLATE('i'), DIAMOND_LEGGINGS('i'),
    DIAMOND_BOOTS('i'), ELYTRA('i'), TOTEM_OF_UNDYING('i'), BUCKET('i'), WATER_BUCKET('i'), LAVA_BUCKET('i'),
    POWDER_SNOW_BUCKET('i'), SWEET_BERRIES('i'), MINECART('i'), COMMAND_BLOCK_MINECART('i'), ARMOR_STAND('i'), ITEM_FRAME('i'),
    PAINTING('i'), WHITE_DYE('i'), ORANGE_DYE('i'), MAGENTA_DYE('i'), LIGHT_BLUE_DYE('i'), YELLOW_DYE('i'), LIME_DYE('i'),
    PINK_DYE('i'), GRAY_DYE('i'), LIGHT_GRAY_DYE('i'), CYAN_DYE('i'), PURPLE_DYE('i'), BLUE_DYE('i'), BROWN_DYE('i'),
    GREEN_DYE('i'), RED_DYE('i'), BLACK_DYE('i'),
    // Spawn eggs
    ALLAY_SPAWN_EGG('i'), ARMADILLO_SPAWN_EGG('i'), AXOLOTL_SPAWN_EGG('i'), BAT_SPAWN_EGG('i'), BEE_SPAWN_EGG('i'),
    BLAZE_SPAWN_EGG('i'), BOGGED_SPAWN_EGG('i'), BREEZE_SPAWN_EGG('i'), CAMEL_SPAWN_EGG('i'), CAT_SPAWN_EGG('i'),
    CAVE_SPIDER_SPAWN_EGG('i'), CHICKEN_SPAWN_EGG('i'), COD_SPAWN_EGG('i'), COPPER_GOLEM_SPAWN_EGG('i'), COW_SPAWN_EGG('i'),
    CREEPER_SPAWN_EGG('i'), DOLPHIN_SPAWN_EGG('i'), DONKEY_SPAWN_EGG('i'), DROWNED_SPAWN_EGG('i'), ELDER_GUARDIAN_SPAWN_EGG('i'),
    ENDERMAN_SPAWN_EGG('i'), ENDERMITE_SPAWN_EGG('i'), ENDER_DRAGON_SPAWN_EGG('i'), EVOKER_SPAWN_EGG('i'), FOX_SPAWN_EGG('i'),
    FROG_SPAWN_EGG('i'), GHAST_SPAWN_EGG('i'), GLOW_SQUID_SPAWN_EGG('i'), GOAT_SPAWN_EGG('i'), GUARDIAN_SPAWN_EGG('i'),
    HAPPY_GHAST_SPAWN_EGG('i'), HOGLIN_SPAWN_EGG('i'), HORSE_SPAWN_EGG('i'), HUSK_SPAWN_EGG('i'), IRON_GOLEM_SPAWN_EGG('i'),
    LLAMA_SPAWN_EGG('i'), MAGMA_CUBE_SPAWN_EGG('i'), MOOSHROOM_SPAWN_EGG('i'), MULE_SPAWN_EGG('i'), OCELOT_SPAWN_EGG('i'),
    PANDA_SPAWN_EGG('i'), PARROT_SPAWN_EGG('i'), PHANTOM_SPAWN_EGG('i'), PIG_SPAWN_EGG('i'), PIGLIN_SPAWN_EGG('i'),
    PIGLIN_BRUTE_SPAWN_EGG('i'), PILLAGER_SPAWN_EGG('i'), POLAR_BEAR_SPAWN_EGG('i'), PUFFERFISH_SPAWN_EGG('i'),
    RABBIT_SPAWN_EGG('i'), RAVAGER_SPAWN_EGG('i'), SALMON_SPAWN_EGG('i'), SHEEP_SPAWN_EGG('i'), SHULKER_SPAWN_EGG('i'),
    SILVERFISH_SPAWN_EGG('i'), SKELETON_SPAWN_EGG('i'), SKELETON_HORSE_SPAWN_EGG('i'), SLIME_SPAWN_EGG('i'),
    SNIFFER_SPAWN_EGG('i'), SNOW_GOLEM_SPAWN_EGG('i'), SPIDER_SPAWN_EGG('i'), SQUID_SPAWN_EGG('i'), STRAY_SPAWN_EGG('i'),
    STRIDER_SPAWN_EGG('i'), TADPOLE_SPAWN_EGG('i'), TRADER_LLAMA_SPAWN_EGG('i'), TROPICAL_FISH_SPAWN_EGG('i'),
    TURTLE_SPAWN_EGG('i'), VEX_SPAWN_EGG('i'), VILLAGER_SPAWN_EGG('i'), VINDICATOR_SPAWN_EGG('i'),
    WANDERING_TRADER_SPAWN_EGG('i'), WARDEN_SPAWN_EGG('i'), WITCH_SPAWN_EGG('i'), WITHER_SPAWN_EGG('i'),
    WITHER_SKELETON_SPAWN_EGG('i'), WOLF_SPAWN_EGG('i'), ZOGLIN_SPAWN_EGG('i'), ZOMBIE_SPAWN_EGG('i'),
    ZOMBIE_HORSE_SPAWN_EGG('i'), ZOMBIE_VILLAGER_SPAWN_EGG('i'), ZOMBIFIED_PIGLIN_SPAWN_EGG('i'),
    // Legacy names
    LEGACY_STONE, LEGACY_WOOL;

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static
    {
        for(Material material : values())
            BY_NAME.put(material.name(), material);
    }

    /** 'b' block with an item, 'i' item only, 'x' block without an item, 'l' fluid, 'A'/'a' air with/without an item. */
    private final char kind;

    Material()
    {
        this('b');
    }

    Material(char kind)
    {
        this.kind = kind;
    }

    /** The material of that name ("minecraft:" and case are ignored), or null. */
    public static Material getMaterial(String name)
    {
        // Bukkit's getMaterial looks up the exact enum name, and only its matchMaterial ignores
        // case and strips "minecraft:".
        if(name == null)
            return null;
        String key = name.toUpperCase(Locale.ROOT);
        return BY_NAME.get(key.startsWith("MINECRAFT:") ? key.substring(10) : key);
    }

    public boolean isBlock() { return kind != 'i'; }
    public boolean isItem() { return kind == 'b' || kind == 'i' || kind == 'A'; }
    public boolean isAir() { return kind == 'a' || kind == 'A'; }
    public boolean isLegacy() { return name().startsWith("LEGACY_"); }

    /** Whether the block has a collision shape in its default state. */
    public boolean isSolid()
    {
        return isBlock() && !CraftBlockData.collisionBoxes(createBlockData()).isEmpty();
    }

    public int getMaxStackSize()
    {
        String name = name();
        if(!isItem() || name.endsWith("_SWORD") || name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS")
                || name.endsWith("_BOOTS") || name.endsWith("_BUCKET") || name.endsWith("MINECART") || name.equals("WRITABLE_BOOK")
                || name.equals("BOW") || name.equals("FISHING_ROD") || name.equals("SHIELD") || name.equals("TRIDENT")
                || name.equals("ELYTRA") || name.equals("TOTEM_OF_UNDYING") || name.equals("SPYGLASS"))
            return 1;
        if(name.endsWith("_SIGN") || name.equals("ENDER_PEARL") || name.equals("EGG") || name.equals("SNOWBALL") || name.equals("BUCKET")
                || name.equals("WRITTEN_BOOK") || name.equals("ARMOR_STAND"))
            return 16;
        return 64;
    }

    /** A new block data of this block type in its default state. */
    public BlockData createBlockData()
    {
        if(!isBlock())
            throw new IllegalArgumentException(this + " is not a block");
        return CraftBlockData.create(this);
    }
}
