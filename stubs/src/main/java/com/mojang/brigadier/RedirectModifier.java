// Part of the stand-in for the Minecraft server: Brigadier source modifier of a redirect or fork.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

/**
 * Gives the sources that the redirected part of the command runs with, one run per source.
 */
@FunctionalInterface
public interface RedirectModifier<S>
{
    Collection<S> apply(CommandContext<S> context) throws CommandSyntaxException;
}
