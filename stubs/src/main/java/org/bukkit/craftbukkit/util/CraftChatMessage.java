// Part of the stand-in for the Minecraft server: converts between legacy colour-coded text and chat components.
package org.bukkit.craftbukkit.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class CraftChatMessage
{
    private CraftChatMessage()
    {
    }

    /**
     * Parses legacy text: each section sign code starts a new part with the changed style. Null gives null, empty text an empty component.
     */
    public static Component fromStringOrNull(String message)
    {
        if(message == null)
            return null;
        MutableComponent result = Component.empty();
        Style style = Style.EMPTY;
        StringBuilder part = new StringBuilder();
        for(int i = 0; i < message.length(); i++)
        {
            char c = message.charAt(i);
            ChatFormatting formatting = c == ChatFormatting.PREFIX_CODE && i + 1 < message.length() ? ChatFormatting.getByCode(message.charAt(i + 1)) : null;
            if(formatting == null)
            {
                part.append(c);
                continue;
            }
            if(!part.isEmpty())
                result.append(Component.literal(part.toString()).setStyle(style));
            part.setLength(0);
            style = style.applyLegacyFormat(formatting);
            i++;
        }
        if(!part.isEmpty())
            result.append(Component.literal(part.toString()).setStyle(style));
        return result.getSiblings().size() == 1 ? result.getSiblings().getFirst() : result;
    }

    /**
     * Gives the legacy text of a component: each part is written with the codes of its full style.
     */
    public static String fromComponent(Component component)
    {
        if(component == null)
            return "";
        StringBuilder builder = new StringBuilder();
        append(builder, component, Style.EMPTY, new String[]{""});
        return builder.toString();
    }

    private static void append(StringBuilder builder, Component component, Style parent, String[] last)
    {
        Style style = merge(parent, component.getStyle());
        if(!component.getContents().isEmpty())
        {
            String codes = style.toLegacy();
            if(!codes.equals(last[0]))
            {
                // A colour code clears the formats before it; without a colour, a reset does.
                if(!last[0].isEmpty() && style.getColor() == null)
                    builder.append(ChatFormatting.RESET);
                builder.append(codes);
                last[0] = codes;
            }
            builder.append(component.getContents());
        }
        for(Component sibling : component.getSiblings())
            append(builder, sibling, style, last);
    }

    private static Style merge(Style parent, Style child)
    {
        Style style = child.getColor() != null ? child : child.withColor(parent.getColor());
        if(parent.isBold() && !child.isBold())
            style = style.withBold(true);
        if(parent.isItalic() && !child.isItalic())
            style = style.withItalic(true);
        if(parent.isUnderlined() && !child.isUnderlined())
            style = style.withUnderlined(true);
        if(parent.isStrikethrough() && !child.isStrikethrough())
            style = style.withStrikethrough(true);
        if(parent.isObfuscated() && !child.isObfuscated())
            style = style.withObfuscated(true);
        return style;
    }
}
