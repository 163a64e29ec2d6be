// Part of the stand-in for the Minecraft server: a read-only copy of a chunk's blocks.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public interface ChunkSnapshot
{
    int getX();

    int getZ();

    String getWorldName();

    /** The block type at chunk-relative x and z (0-15) and world y. */
    Material getBlockType(int x, int y, int z);

    BlockData getBlockData(int x, int y, int z);
}
