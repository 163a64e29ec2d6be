// Part of the stand-in for the Minecraft server: resolves a chat component for a command source and entity.
package net.minecraft.network.chat;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

public final class ComponentUtils
{
    private ComponentUtils()
    {
    }

    /**
     * Gives the component as seen by an entity. This stand-in has no selector, score or NBT parts in components, so it is a copy.
     */
    public static MutableComponent updateForEntity(CommandSourceStack source, Component component, Entity entity, int depth)
    {
        return component.copy();
    }
}
