/*
 * Wraps the server's block position so a Bukkit Location can be turned into one and its integer
 * coordinates read back. The class and each getter carry Mapping annotations that pair a server
 * version range with the class or method name used there. The getters forward through
 * invokeWrappedMethod. The int constructor builds a new server object through createInstance,
 * while the Object constructor wraps an existing one, as SignUpdatePacket does with a packet's
 * position.
 */
package de.prinevex.npc.plugin.utils.wrapper;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;

@Mapping.WrapList({
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "net.minecraft.core.BlockPos"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.core.BlockPosition")
})
public class BlockPos extends Wrapper
{
    BlockPos(int x, int y, int z)
    {
        super(createInstance(BlockPos.class, x, y, z));
    }

    BlockPos(Object handle)
    {
        super(handle);
    }

    @NotNull
    public static BlockPos fromLocation(@NotNull Location location)
    {
        // Block coordinates are floored, so a location at x = -0.5 gives block x = -1.
        return new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getX"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "u")
    })
    int getX()
    {
        return invokeWrappedMethod();
    }

    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getY"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "v")
    })
    int getY()
    {
        return invokeWrappedMethod();
    }

    @Mapping.WrapList({
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getZ"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "w")
    })
    int getZ()
    {
        return invokeWrappedMethod();
    }
}
