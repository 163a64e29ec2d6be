// Part of the stand-in for the Minecraft server: a 16x16 column of a world.
package org.bukkit;

public interface Chunk
{
    int getX();

    int getZ();

    World getWorld();

    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain);
}
