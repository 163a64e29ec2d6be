// Part of the stand-in for the Minecraft server: the entity types (a selection of the game's).
package org.bukkit.entity;

public enum EntityType
{
    // Living entities
    ALLAY, ARMADILLO, ARMOR_STAND, AXOLOTL, BAT, BEE, BLAZE, BOGGED, BREEZE, CAMEL, CAMEL_HUSK, CAT, CAVE_SPIDER, CHICKEN, COD,
    COPPER_GOLEM, COW, CREEPER, DOLPHIN, DONKEY, DROWNED, ELDER_GUARDIAN, ENDERMAN, ENDERMITE, ENDER_DRAGON(EnderDragon.class, true),
    EVOKER, FOX, FROG, GHAST, GIANT, GLOW_SQUID, GOAT, GUARDIAN, HAPPY_GHAST, HOGLIN, HORSE, HUSK, ILLUSIONER, IRON_GOLEM, LLAMA,
    MAGMA_CUBE, MANNEQUIN, MOOSHROOM, MULE, OCELOT, PANDA, PARROT, PHANTOM, PIG, PIGLIN, PIGLIN_BRUTE, PILLAGER, POLAR_BEAR,
    PUFFERFISH, RABBIT, RAVAGER, SALMON, SHEEP, SHULKER, SILVERFISH, SKELETON, SKELETON_HORSE, SLIME, SNIFFER, SNOW_GOLEM, SPIDER,
    SQUID, STRAY, STRIDER, TADPOLE, TRADER_LLAMA, TROPICAL_FISH, TURTLE, VEX, VILLAGER, VINDICATOR, WANDERING_TRADER, WARDEN,
    WITCH, WITHER, WITHER_SKELETON, WOLF, ZOGLIN, ZOMBIE, ZOMBIE_HORSE, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN,
    // Other entities
    ARROW(Entity.class, true), BLOCK_DISPLAY(Entity.class, true), EXPERIENCE_ORB(Entity.class, true), FALLING_BLOCK(Entity.class, true),
    INTERACTION(Entity.class, true), ITEM(Entity.class, true), ITEM_DISPLAY(Entity.class, true), ITEM_FRAME(Entity.class, true),
    LIGHTNING_BOLT(Entity.class, true), MARKER(Entity.class, true), MINECART(Entity.class, true), PAINTING(Entity.class, true),
    TEXT_DISPLAY(TextDisplay.class, true), TNT(Entity.class, true), PLAYER(Player.class, false), UNKNOWN(null, false);

    private final Class<? extends Entity> entityClass;
    private final boolean spawnable;

    EntityType()
    {
        this(LivingEntity.class, true);
    }

    EntityType(Class<? extends Entity> entityClass, boolean spawnable)
    {
        this.entityClass = entityClass;
        this.spawnable = spawnable;
    }

    /** The Bukkit interface of entities of this type, null for UNKNOWN. */
    public Class<? extends Entity> getEntityClass()
    {
        return entityClass;
    }

    /** Whether a plug-in can spawn this type (players and UNKNOWN cannot). */
    public boolean isSpawnable()
    {
        return spawnable;
    }
}
