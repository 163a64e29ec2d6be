// Part of the stand-in for the Minecraft server: the hover event of a chat component.
package net.minecraft.network.chat;

public interface HoverEvent
{
    record ShowText(Component value) implements HoverEvent
    {
    }
}
