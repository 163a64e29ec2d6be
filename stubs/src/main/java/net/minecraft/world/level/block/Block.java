// Part of the stand-in for the Minecraft server: a block kind.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block
{
    private final String name;
    private final BlockState defaultState;

    public Block(String name)
    {
        this.name = name;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState()
    {
        return defaultState;
    }

    @Override
    public String toString()
    {
        return "minecraft:" + name;
    }
}
