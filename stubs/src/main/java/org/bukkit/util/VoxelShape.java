// Part of the stand-in for the Minecraft server: a block's collision shape.
package org.bukkit.util;

import java.util.Collection;

public interface VoxelShape
{
    /** The boxes of the shape, relative to the block's minimum corner. */
    Collection<BoundingBox> getBoundingBoxes();
}
