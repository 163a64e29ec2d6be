// Part of the stand-in for the Minecraft server: the entity type constants.
package net.minecraft.world.entity;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

public final class EntityTypes
{
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("armor_stand", ArmorStand::new, 0.5F, 1.975F);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = new EntityType<>("text_display", Display.TextDisplay::new, 0F, 0F);
    public static final EntityType<Interaction> INTERACTION = new EntityType<>("interaction", Interaction::new, 1F, 1F);
    public static final EntityType<EnderDragon> ENDER_DRAGON = new EntityType<>("ender_dragon", EnderDragon::new, 16F, 8F);
    public static final EntityType<ServerPlayer> PLAYER = new EntityType<>("player", null, 0.6F, 1.8F);

    private EntityTypes()
    {
    }

    /**
     * Creates the entity that a compound describes ("id", "Pos", "Rotation") and its "Passengers".
     */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, EntitySpawnReason reason, EntityProcessor processor)
    {
        // An id that is well formed but unknown still gives a plain living entity in this stub,
        // while the game gives an empty result and so null here.
        Optional<EntityType<?>> type = tag.getString("id").flatMap(EntityType::byString);
        if(type.isEmpty())
            return null;
        // Only id, Pos, Rotation and Passengers are read in this stub, unlike the game, which
        // loads all of the entity's saved data.
        Entity entity = type.get().create(level, reason);
        if(tag.get("Pos") instanceof ListTag pos && pos.size() == 3)
            entity.setPos(number(pos.get(0)), number(pos.get(1)), number(pos.get(2)));
        if(tag.get("Rotation") instanceof ListTag rotation && rotation.size() == 2)
            entity.absSnapTo(entity.getX(), entity.getY(), entity.getZ(), (float) number(rotation.get(0)), (float) number(rotation.get(1)));
        entity = processor.process(entity);
        if(entity != null && tag.get("Passengers") instanceof ListTag passengers)
        {
            ImmutableList.Builder<Entity> builder = ImmutableList.builder();
            for(Tag passenger : passengers)
                if(passenger instanceof CompoundTag compound && loadEntityRecursive(compound, level, reason, processor) instanceof Entity loaded)
                    builder.add(loaded);
            entity.setPassengers(builder.build());
        }
        return entity;
    }

    private static double number(Tag tag)
    {
        return tag.asDouble().orElse(0D);
    }
}
