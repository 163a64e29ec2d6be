// Part of the stand-in for the Minecraft server: the style of a chat component (colour, formats, click and hover events).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Has no equals or hashCode, so two styles with the same fields are unequal here, unlike the
 * server's Style, which compares its fields.
 */
public class Style
{
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);
    private final ChatFormatting color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
                  ClickEvent clickEvent, HoverEvent hoverEvent)
    {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public ChatFormatting getColor()
    {
        return color;
    }

    public boolean isBold()
    {
        return bold == Boolean.TRUE;
    }

    public boolean isItalic()
    {
        return italic == Boolean.TRUE;
    }

    public boolean isUnderlined()
    {
        return underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough()
    {
        return strikethrough == Boolean.TRUE;
    }

    public boolean isObfuscated()
    {
        return obfuscated == Boolean.TRUE;
    }

    public ClickEvent getClickEvent()
    {
        return clickEvent;
    }

    public HoverEvent getHoverEvent()
    {
        return hoverEvent;
    }

    public boolean isEmpty()
    {
        return this.equals(EMPTY) || (color == null && bold == null && italic == null && underlined == null && strikethrough == null
                && obfuscated == null && clickEvent == null && hoverEvent == null);
    }

    public Style withColor(ChatFormatting color)
    {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style withBold(Boolean value)
    {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style withItalic(Boolean value)
    {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style withUnderlined(Boolean value)
    {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style withStrikethrough(Boolean value)
    {
        return new Style(color, bold, italic, underlined, value, obfuscated, clickEvent, hoverEvent);
    }

    public Style withObfuscated(Boolean value)
    {
        return new Style(color, bold, italic, underlined, strikethrough, value, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent event)
    {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, event, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent event)
    {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, event);
    }

    /**
     * A colour replaces the colour and clears the formats (as a legacy code does), a format is added, RESET gives the empty style.
     */
    public Style applyLegacyFormat(ChatFormatting formatting)
    {
        if(formatting == ChatFormatting.RESET)
            return EMPTY;
        if(formatting.isColor())
            return new Style(formatting, null, null, null, null, null, clickEvent, hoverEvent);
        return applyFormat(formatting);
    }

    public Style applyFormat(ChatFormatting formatting)
    {
        return switch(formatting)
        {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            case RESET -> EMPTY;
            default -> withColor(formatting);
        };
    }

    /**
     * Gives the legacy codes of this style: the colour first, then the formats.
     */
    public String toLegacy()
    {
        StringBuilder builder = new StringBuilder();
        if(color != null)
            builder.append(color);
        if(isObfuscated())
            builder.append(ChatFormatting.OBFUSCATED);
        if(isBold())
            builder.append(ChatFormatting.BOLD);
        if(isStrikethrough())
            builder.append(ChatFormatting.STRIKETHROUGH);
        if(isUnderlined())
            builder.append(ChatFormatting.UNDERLINE);
        if(isItalic())
            builder.append(ChatFormatting.ITALIC);
        return builder.toString();
    }
}
