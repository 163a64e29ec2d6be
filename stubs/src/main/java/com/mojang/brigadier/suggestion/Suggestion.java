// Part of the stand-in for the Minecraft server: Brigadier single suggestion.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

import java.util.Objects;

/**
 * Text that replaces a range of the input, with an optional tooltip. Suggestions made from
 * numbers sort by value.
 */
public class Suggestion implements Comparable<Suggestion>
{
    private final StringRange range;
    private final String text;
    private final Message tooltip;
    private final Integer value;

    public Suggestion(StringRange range, String text, Message tooltip)
    {
        this(range, text, tooltip, null);
    }

    Suggestion(StringRange range, String text, Message tooltip, Integer value)
    {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
        this.value = value;
    }

    public StringRange getRange()
    {
        return range;
    }

    public String getText()
    {
        return text;
    }

    public Message getTooltip()
    {
        return tooltip;
    }

    /**
     * The same suggestion widened to a larger range, keeping the input text around it.
     */
    public Suggestion expand(String command, StringRange wider)
    {
        if(wider.equals(range))
            return this;
        String expanded = command.substring(wider.getStart(), range.getStart()) + text + command.substring(range.getEnd(), wider.getEnd());
        return new Suggestion(wider, expanded, tooltip, value);
    }

    @Override
    public int compareTo(Suggestion other)
    {
        if(value != null && other.value != null)
            return Integer.compare(value, other.value);
        return text.compareToIgnoreCase(other.text);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Suggestion other && range.equals(other.range) && text.equals(other.text)
                && Objects.equals(tooltip, other.tooltip);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(range, text, tooltip);
    }
}
