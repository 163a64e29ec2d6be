// Part of the stand-in for the Minecraft server: the server's command tree (a Brigadier dispatcher of command sources).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.core.RegistryAccess;

public class Commands
{
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher()
    {
        return dispatcher;
    }

    public static CommandBuildContext createValidationContext(RegistryAccess registries)
    {
        return new CommandBuildContext(registries);
    }
}
