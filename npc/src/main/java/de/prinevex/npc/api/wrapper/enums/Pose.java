package de.prinevex.npc.api.wrapper.enums;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The poses of an entity, mapped to the server's pose enum. Each has the name of its Bukkit pose.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.world.entity.Pose"
)
public enum Pose implements Wrapper.EnumWrapper
{
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "STANDING")
    STANDING(null, true),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "FALL_FLYING")
    FALL_FLYING(Material.ELYTRA, true),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "SLEEPING")
    SLEEPING(Material.WHITE_WOOL, true),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "SWIMMING")
    SWIMMING(Material.WATER_BUCKET, true),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "SPIN_ATTACK")
    SPIN_ATTACK(Material.TRIDENT, true),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "SNEAKING")
    SNEAKING(Material.LEATHER_BOOTS, true),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "LONG_JUMPING")
    LONG_JUMPING(null, false),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DYING")
    DYING(Material.BONE, true),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "CROAKING")
    CROAKING(null, false),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "USING_TONGUE")
    USING_TONGUE(null, false),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "SITTING")
    SITTING(null, false),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "ROARING")
    ROARING(null, false),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "SNIFFING")
    SNIFFING(null, false),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "EMERGING")
    EMERGING(null, false),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DIGGING")
    DIGGING(null, false),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "SLIDING")
    SLIDING(null, false),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "SHOOTING")
    SHOOTING(null, false),
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "INHALING")
    INHALING(null, false);

    /**
     * The icon shown for this pose in menus; null for none.
     */
    @Nullable
    private final Material icon;
    /**
     * Whether a player can take this pose.
     */
    private final boolean forPlayer;

    Pose(@Nullable Material icon, boolean forPlayer)
    {
        this.icon = icon;
        this.forPlayer = forPlayer;
    }

    /**
     * Gets the pose with the name of a Bukkit pose.
     *
     * @param pose the Bukkit pose.
     * @return the pose, or null if there is none of that name.
     */
    @Nullable
    public static Pose fromBukkit(@NotNull org.bukkit.entity.Pose pose)
    {
        for(Pose value : values())
            if(value.name().equals(pose.name()))
                return value;

        return null;
    }

    /**
     * Gets the icon shown for this pose in menus.
     *
     * @return the icon, or null for none.
     */
    @Nullable
    public Material getIcon()
    {
        return icon;
    }

    /**
     * Checks whether a player can take this pose.
     *
     * @return true for player poses.
     */
    public boolean isForPlayer()
    {
        return forPlayer;
    }

    /**
     * Gets the Bukkit pose of the same name.
     *
     * @return the Bukkit pose.
     */
    @NotNull
    public org.bukkit.entity.Pose toBukkit()
    {
        return org.bukkit.entity.Pose.valueOf(name());
    }

    /**
     * Gets the server constant of this entry.
     *
     * @return the server constant.
     */
    @Override
    @NotNull
    public Object getHandle()
    {
        return Wrapper.cast(this);
    }
}
