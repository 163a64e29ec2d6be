// Part of the stand-in for the Minecraft server: Brigadier syntax error.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/**
 * An error in a command line. With an input and a cursor, the message ends with the place where
 * the input went wrong, as in "Expected integer at position 9: npc page x<--[HERE]".
 */
public class CommandSyntaxException extends Exception
{
    public static final BuiltInExceptionProvider BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message, String input, int cursor)
    {
        super(message.getString());
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage()
    {
        String context = getContext();
        return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
    }

    public Message getRawMessage()
    {
        return message;
    }

    /**
     * Up to ten characters of the input before the cursor, followed by a marker.
     */
    public String getContext()
    {
        if(input == null || cursor < 0)
            return null;
        int end = Math.min(input.length(), cursor);
        return (end > 10 ? "..." : "") + input.substring(Math.max(0, end - 10), end) + "<--[HERE]";
    }

    public String getInput()
    {
        return input;
    }

    public int getCursor()
    {
        return cursor;
    }
}
