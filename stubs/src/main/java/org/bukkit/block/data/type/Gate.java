// Part of the stand-in for the Minecraft server: fence gate block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Openable;

public interface Gate extends Openable
{
}
