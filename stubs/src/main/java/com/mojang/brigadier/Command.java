// Part of the stand-in for the Minecraft server: Brigadier command callback.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * The code a node runs when the input ends on it. The returned number is the command's result.
 */
@FunctionalInterface
public interface Command<S>
{
    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context) throws CommandSyntaxException;
}
