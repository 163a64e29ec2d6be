// Part of the stand-in for the Minecraft server: light block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Light extends Waterlogged
{
    int getLevel();

    /** Sets the light level, 0 to 15. */
    void setLevel(int level);
}
