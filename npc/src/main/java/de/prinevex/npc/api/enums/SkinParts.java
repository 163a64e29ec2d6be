package de.prinevex.npc.api.enums;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/**
 * The outer layers of a player skin that an NPC may show. Each part has its bit in the skin
 * customisation mask that the client reads from the player's entity data.
 */
public enum SkinParts
{
    CAPE(0x01, Material.ELYTRA),
    JACKET(0x02, Material.LEATHER_CHESTPLATE),
    LEFT_SLEEVE(0x04, Material.STICK),
    RIGHT_SLEEVE(0x08, Material.BLAZE_ROD),
    LEFT_PANTS_LEG(0x10, Material.LEATHER_LEGGINGS),
    RIGHT_PANTS_LEG(0x20, Material.CHAINMAIL_LEGGINGS),
    HAT(0x40, Material.LEATHER_HELMET);

    private final int mask;
    private final Material icon;

    SkinParts(int mask, @NotNull Material icon)
    {
        this.mask = mask;
        this.icon = icon;
    }

    /**
     * Gets the item shown for this part in the skin parts menu.
     *
     * @return the icon material
     */
    @NotNull
    public Material getIcon()
    {
        return icon;
    }

    /**
     * Builds the customisation mask the client reads for the given parts.
     *
     * @param parts the parts that are shown
     * @return the bit mask of all given parts
     */
    public static byte toMask(@NotNull SkinParts[] parts)
    {
        int mask = 0;
        for(SkinParts part : parts)
            mask |= part.mask;
        return (byte) mask;
    }
}
