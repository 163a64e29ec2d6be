package de.prinevex.npc.api.wrapper.packets;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.objects.WrappedEntity;

import org.jetbrains.annotations.NotNull;

/**
 * The packet that plays an animation of an entity, such as an arm swing.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.network.protocol.game.ClientboundAnimatePacket"
)
public class AnimatePacket extends PacketWrapper
{
    /**
     * Creates the packet.
     *
     * @param entity    The entity that plays the animation.
     * @param animation The animation.
     */
    public AnimatePacket(@NotNull WrappedEntity<?> entity, @NotNull Animation animation)
    {
        super(createInstance(AnimatePacket.class, entity, animation.getId()));
    }

    /**
     * The animations, each with the action ID the packet carries.
     */
    public enum Animation
    {
        SWING_MAIN_HAND(0),
        WAKE_UP(2),
        SWING_OFF_HAND(3),
        CRITICAL_HIT(4),
        MAGIC_CRITICAL_HIT(5);

        /**
         * The action ID in the packet.
         */
        private final int id;

        Animation(int id)
        {
            this.id = id;
        }

        /**
         * Gets the action ID in the packet.
         *
         * @return the action ID.
         */
        public int getId()
        {
            return id;
        }

        /**
         * Gets the animations the running version can play; they are the first entries of
         * {@link #values()}, in order.
         *
         * @return the animations.
         */
        @NotNull
        public static Animation[] getCompatibleAnimations()
        {
            return values();
        }
    }
}
