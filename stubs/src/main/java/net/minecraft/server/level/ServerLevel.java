// Part of the stand-in for the Minecraft server: the server level behind a Bukkit world.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

import org.bukkit.craftbukkit.CraftWorld;

public class ServerLevel extends Level
{
    private final CraftWorld world;

    public ServerLevel(CraftWorld world)
    {
        this.world = world;
    }

    public CraftWorld getWorld()
    {
        return world;
    }

    @Override
    public String toString()
    {
        return "ServerLevel[" + world.getName() + "]";
    }
}
