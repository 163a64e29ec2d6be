/*
 * Wraps the serverbound sign update packet and exposes the submitted text lines and the sign's
 * block position in Bukkit types. Both getters resolve the accessor name for the running version
 * from their Mapping annotations. The position is decoded through BlockPos.
 */
package de.prinevex.npc.plugin.utils.wrapper;

import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.packets.PacketWrapper;

import java.util.List;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;

@Mapping.WrapList({
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "net.minecraft.network.protocol.game.ServerboundSignUpdatePacket"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.network.protocol.game.PacketPlayInUpdateSign")
})
public class SignUpdatePacket extends PacketWrapper.PacketHolder
{
    protected SignUpdatePacket(Object handle)
    {
        super(handle);
    }

    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_3, to = Versions.V26_3), path = "lines"),
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "getLines"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "f")
    })
    @NotNull
    public String[] getLines()
    {
        // Before V26_3 the accessor returns a String array that is used as is; from V26_3 it
        // returns a List, which is copied into a new array so callers always get the same type.
        if (Versions.isCurrentVersionSmallerThan(Versions.V26_3))
            return (String[]) Reflections.invokeMethod(getHandle(), getPath()).get();
        else
            return ((List<String>) Reflections.invokeMethod(getHandle(), getPath()).get()).toArray(new String[0]);
    }

    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_3, to = Versions.V26_3), path = "pos"),
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "getPos"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "b")
    })
    @NotNull
    public Location getLocation()
    {
        BlockPos blockPos = new BlockPos(invokeWrappedMethod());
        // The Location has no world, so callers must set one; a position of (10, 64, -3) yields
        // Location(null, 10.0, 64.0, -3.0).
        return new Location(null, blockPos.getX(), blockPos.getY(), blockPos.getZ());
    }
}
