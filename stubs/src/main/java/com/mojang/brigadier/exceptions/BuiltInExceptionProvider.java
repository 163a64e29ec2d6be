// Part of the stand-in for the Minecraft server: Brigadier's built-in error types.
package com.mojang.brigadier.exceptions;

public interface BuiltInExceptionProvider
{
    SimpleCommandExceptionType dispatcherUnknownCommand();

    SimpleCommandExceptionType dispatcherUnknownArgument();
}
