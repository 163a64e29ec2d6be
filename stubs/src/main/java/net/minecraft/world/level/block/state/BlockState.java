// Part of the stand-in for the Minecraft server: a block state (here only the block).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState
{
    private final Block block;

    public BlockState(Block block)
    {
        this.block = block;
    }

    @Override
    public String toString()
    {
        return block.toString();
    }
}
