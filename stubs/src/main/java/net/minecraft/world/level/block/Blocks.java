// Part of the stand-in for the Minecraft server: the block constants.
package net.minecraft.world.level.block;

public final class Blocks
{
    public static final Block AIR = new Block("air");
    public static final Block STONE = new Block("stone");
    public static final Block OAK_SIGN = new Block("oak_sign");

    private Blocks()
    {
    }
}
