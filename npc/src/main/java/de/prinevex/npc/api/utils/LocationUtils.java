package de.prinevex.npc.api.utils;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder;

import java.util.OptionalInt;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers for locations.
 */
public final class LocationUtils
{
    /**
     * How many blocks above and below the given height a standing place is looked for.
     */
    private static final int SEARCH_RANGE = 8;

    private LocationUtils()
    {
    }

    /**
     * Finds the height nearest to the location's block at which the NPC can stand: the block
     * below is a safe floor and the NPC's body fits into passable blocks above it.
     *
     * @param location the location
     * @param npc      the NPC whose height counts
     * @return the standing Y, empty when none is found within eight blocks
     */
    @NotNull
    public static OptionalInt findSafeY(@NotNull Location location, @NotNull NPC npc)
    {
        World world = location.getWorld();
        if(world == null)
            return OptionalInt.empty();
        int height = (int) Math.ceil(npc.entity.getBoundingBox().getYSize() * npc.getOption(NpcOption.SCALE));
        int startY = location.getBlockY();
        for(int offset = 0; offset <= SEARCH_RANGE; offset++)
            for(int y : new int[]{startY - offset, startY + offset})
            {
                if(y <= world.getMinHeight() || y + height > world.getMaxHeight())
                    continue;
                if(fits(world, location.getBlockX(), y, location.getBlockZ(), height))
                    return OptionalInt.of(y);
            }
        return OptionalInt.empty();
    }

    private static boolean fits(@NotNull World world, int x, int y, int z, int height)
    {
        if(!AbstractPathfinder.isSafeFloor(world.getBlockAt(x, y - 1, z)))
            return false;
        for(int i = 0; i < Math.max(1, height); i++)
        {
            Block block = world.getBlockAt(x, y + i, z);
            if(!block.isPassable() && !NpcApi.config.pathfindingPassableOverride().test(block))
                return false;
        }
        return true;
    }
}
