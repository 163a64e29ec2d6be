// Part of the stand-in for the Minecraft server: how ray traces treat fluids.
package org.bukkit;

public enum FluidCollisionMode
{
    NEVER, SOURCE_ONLY, ALWAYS
}
