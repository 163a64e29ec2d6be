// Part of the stand-in for the Minecraft server: Brigadier's built-in error types and their texts.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.LiteralMessage;

/**
 * The errors of the reader, the argument types and the dispatcher.
 */
public class BuiltInExceptions implements BuiltInExceptionProvider
{
    public static final DynamicCommandExceptionType LITERAL_INCORRECT = dynamic("Expected literal ", "");
    public static final SimpleCommandExceptionType EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    public static final DynamicCommandExceptionType INVALID_ESCAPE = dynamic("Invalid escape sequence '", "' in quoted string");
    public static final DynamicCommandExceptionType INVALID_BOOL = dynamic("Invalid bool, expected true or false but found '", "'");
    public static final SimpleCommandExceptionType EXPECTED_BOOL = simple("Expected bool");
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND = simple("Unknown or incomplete command");
    public static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    public static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            simple("Expected whitespace to end one argument, but found trailing data");
    public static final DynamicCommandExceptionType PARSE_EXCEPTION = dynamic("Could not parse command: ", "");

    private static SimpleCommandExceptionType simple(String text)
    {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String before, String after)
    {
        return new DynamicCommandExceptionType(value -> new LiteralMessage(before + value + after));
    }

    /**
     * "Expected integer" when no number was read, else "Invalid integer 'x'"; kind is the
     * number's name, such as "integer" or "double".
     */
    public static CommandSyntaxException number(ImmutableStringReader reader, String kind, String text)
    {
        String message = text.isEmpty() ? "Expected " + kind : "Invalid " + kind + " '" + text + "'";
        return simple(message).createWithContext(reader);
    }

    /**
     * A number outside its argument's bounds, as in "Integer must not be less than 1, found 0".
     */
    public static CommandSyntaxException outOfBounds(ImmutableStringReader reader, String kind, Object found, Object bound, boolean low)
    {
        return simple(kind + " must not be " + (low ? "less than " : "more than ") + bound + ", found " + found)
                .createWithContext(reader);
    }

    @Override
    public SimpleCommandExceptionType dispatcherUnknownCommand()
    {
        return UNKNOWN_COMMAND;
    }

    @Override
    public SimpleCommandExceptionType dispatcherUnknownArgument()
    {
        return UNKNOWN_ARGUMENT;
    }
}
