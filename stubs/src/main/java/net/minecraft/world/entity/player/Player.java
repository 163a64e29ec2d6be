// Part of the stand-in for the Minecraft server: a player entity with its game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity
{
    public static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION = new EntityDataAccessor<>(17, "skin_parts");
    private final GameProfile gameProfile;

    protected Player(EntityType<? extends Player> type, Level level, GameProfile gameProfile)
    {
        super(type, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
    }

    public GameProfile getGameProfile()
    {
        return gameProfile;
    }

    public Component getName()
    {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String getScoreboardName()
    {
        return gameProfile.getName();
    }
}
