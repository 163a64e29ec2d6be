// Part of the stand-in for the Minecraft server: the context that command argument types are built with (the registries they look up).
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

public class CommandBuildContext
{
    private final RegistryAccess registries;

    public CommandBuildContext(RegistryAccess registries)
    {
        this.registries = registries;
    }

    public RegistryAccess registries()
    {
        return registries;
    }
}
