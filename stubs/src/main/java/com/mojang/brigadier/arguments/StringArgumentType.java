// Part of the stand-in for the Minecraft server: Brigadier text argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A single word, a word or quoted phrase, or all the rest of the input.
 */
public class StringArgumentType implements ArgumentType<String>
{
    private final StringType type;

    private StringArgumentType(StringType type)
    {
        this.type = type;
    }

    public static StringArgumentType word()
    {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    public static StringArgumentType string()
    {
        return new StringArgumentType(StringType.QUOTABLE_PHRASE);
    }

    public static StringArgumentType greedyString()
    {
        return new StringArgumentType(StringType.GREEDY_PHRASE);
    }

    public static String getString(CommandContext<?> context, String name)
    {
        return context.getArgument(name, String.class);
    }

    /**
     * The text as one quotable argument: as it is when every character may stand unquoted, else in double quotes with
     * backslashes and quotes escaped.
     */
    public static String escapeIfRequired(String input)
    {
        if(!input.isEmpty() && input.chars().allMatch(c -> StringReader.isAllowedInUnquotedString((char) c)))
            return input;
        return "\"" + input.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public StringType getType()
    {
        return type;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException
    {
        switch(type)
        {
            case SINGLE_WORD:
                return reader.readUnquotedString();
            case QUOTABLE_PHRASE:
                return reader.readString();
            default:
                String text = reader.getRemaining();
                reader.setCursor(reader.getTotalLength());
                return text;
        }
    }

    public enum StringType
    {
        SINGLE_WORD,
        QUOTABLE_PHRASE,
        GREEDY_PHRASE
    }
}
