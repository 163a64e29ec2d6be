// Part of the stand-in for the Minecraft server: the dedicated server (the one server instance).
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer
{
}
