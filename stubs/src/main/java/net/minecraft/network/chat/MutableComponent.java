// Part of the stand-in for the Minecraft server: a chat component that can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component
{
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text)
    {
        this.text = text;
    }

    @Override
    public Style getStyle()
    {
        return style;
    }

    @Override
    public String getContents()
    {
        return text;
    }

    @Override
    public List<Component> getSiblings()
    {
        return siblings;
    }

    public MutableComponent setStyle(Style style)
    {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component component)
    {
        siblings.add(component);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format)
    {
        this.style = style.applyFormat(format);
        return this;
    }

    /**
     * Gives the JSON text form, where the server's toString gives a debug form of contents, style
     * and siblings.
     */
    @Override
    public String toString()
    {
        return Serializer.toJson(this);
    }
}
