// Part of the stand-in for the Minecraft server: the state of a block.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable
{
    Material getMaterial();

    /** The state as text, e.g. {@code minecraft:oak_trapdoor[open=true,waterlogged=false]}. */
    String getAsString();

    BlockData clone();
}
