package de.prinevex.npc.api.wrapper.packets;

import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the wrappers around packets, which are sent with
 * {@link de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer#sendPacket(PacketWrapper)}.
 */
public abstract class PacketWrapper extends Wrapper
{
    /**
     * Creates a new packet wrapper.
     *
     * @param handle the server packet.
     */
    protected PacketWrapper(Object handle)
    {
        super(handle);
    }

    /**
     * Holds a packet that already exists, such as one received from a client or made by the server.
     */
    public static class PacketHolder extends PacketWrapper
    {
        /**
         * Creates a new holder.
         *
         * @param packet the server packet.
         */
        protected PacketHolder(Object packet)
        {
            super(packet);
        }

        /**
         * Checks whether a packet is exactly of the server class that the holder class is mapped to
         * on the running version.
         *
         * @param packet the packet.
         * @param clazz  the holder class.
         * @return true if the class matches.
         */
        public static boolean is(@NotNull Object packet, @NotNull Class<? extends PacketHolder> clazz)
        {
            // As in WrappedEntity.is, the first mapping that covers the running version decides.
            for(Mapping mapping : clazz.getAnnotationsByType(Mapping.class))
                if(Versions.containsCurrentVersion(mapping))
                    return getTargetClass(mapping).equals(packet.getClass());

            return false;
        }

        /**
         * Wraps a packet in the given holder class, whose constructor may be non-public.
         *
         * @param packet the packet.
         * @param clazz  the holder class.
         * @return the holder.
         */
        @NotNull
        public static <T extends PacketHolder> T wrap(@NotNull Object packet, @NotNull Class<T> clazz)
        {
            return clazz.cast(Reflections.newInstance(clazz, packet));
        }
    }
}
