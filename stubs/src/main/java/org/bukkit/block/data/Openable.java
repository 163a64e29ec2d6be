// Part of the stand-in for the Minecraft server: block data that opens and closes.
package org.bukkit.block.data;

public interface Openable extends BlockData
{
    boolean isOpen();

    void setOpen(boolean open);
}
