// Part of the stand-in for the Minecraft server: the server's registries (here only handed to command argument types).
package net.minecraft.core;

public class RegistryAccess
{
}
