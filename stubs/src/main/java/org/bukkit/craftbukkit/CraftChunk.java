// Part of the stand-in for the Minecraft server: a chunk of a CraftWorld and its snapshots.
package org.bukkit.craftbukkit;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class CraftChunk implements Chunk
{
    private final CraftWorld world;
    private final int x, z;

    public CraftChunk(CraftWorld world, int x, int z)
    {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CraftChunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode()
    {
        return 31 * (31 * world.getName().hashCode() + x) + z;
    }

    /** Copies the chunk's blocks at the time of the call. */
    @Override
    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain)
    {
        // The three flags are ignored: only block data is copied, with no height map or biomes,
        // whereas CraftBukkit includes those when the flags ask for them.
        int height = CraftWorld.MAX_HEIGHT - CraftWorld.MIN_HEIGHT;
        BlockData[] blocks = new BlockData[16 * 16 * height];
        for(int lx = 0; lx < 16; lx++)
            for(int lz = 0; lz < 16; lz++)
                for(int y = 0; y < height; y++)
                    blocks[(y * 16 + lz) * 16 + lx] = world.dataAt(x * 16 + lx, y + CraftWorld.MIN_HEIGHT, z * 16 + lz);
        return new Snapshot(world.getName(), x, z, blocks);
    }

    private record Snapshot(String getWorldName, int getX, int getZ, BlockData[] blocks) implements ChunkSnapshot
    {
        @Override
        public BlockData getBlockData(int x, int y, int z)
        {
            if(x < 0 || x > 15 || z < 0 || z > 15)
                throw new IllegalArgumentException("Chunk-relative coordinates out of range: " + x + ", " + z);
            if(y < CraftWorld.MIN_HEIGHT || y >= CraftWorld.MAX_HEIGHT)
                return Material.AIR.createBlockData();
            return blocks[((y - CraftWorld.MIN_HEIGHT) * 16 + z) * 16 + x].clone();
        }

        @Override
        public Material getBlockType(int x, int y, int z)
        {
            return getBlockData(x, y, z).getMaterial();
        }
    }
}
