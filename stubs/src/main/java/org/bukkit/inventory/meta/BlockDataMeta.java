// Part of the stand-in for the Minecraft server: metadata of block items that carry block states.
package org.bukkit.inventory.meta;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockDataMeta extends ItemMeta
{
    boolean hasBlockData();

    /** The stored block data for the given block type, its default state when none is stored. */
    BlockData getBlockData(Material material);

    void setBlockData(BlockData blockData);
}
