// Part of the stand-in for the Minecraft server: a text display entity.
package org.bukkit.entity;

public interface TextDisplay extends Entity
{
    enum TextAlignment
    {
        CENTER, LEFT, RIGHT
    }
}
