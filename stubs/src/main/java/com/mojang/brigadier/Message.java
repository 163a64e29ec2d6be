// Part of the stand-in for the Minecraft server: Brigadier message text.
package com.mojang.brigadier;

/**
 * A piece of text shown to the user, such as an error or a suggestion tooltip.
 */
@FunctionalInterface
public interface Message
{
    String getString();
}
