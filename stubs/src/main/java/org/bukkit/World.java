// Part of the stand-in for the Minecraft server: a world.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World
{
    String getName();

    NamespacedKey getKey();

    UUID getUID();

    int getMinHeight();

    int getMaxHeight();

    Location getSpawnLocation();

    Block getBlockAt(int x, int y, int z);

    BlockData getBlockData(int x, int y, int z);

    Material getType(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    List<Entity> getEntities();

    List<Player> getPlayers();

    List<LivingEntity> getLivingEntities();

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);
}
