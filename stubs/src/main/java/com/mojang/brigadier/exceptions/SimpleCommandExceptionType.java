// Part of the stand-in for the Minecraft server: Brigadier error type with a fixed message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.Message;

public class SimpleCommandExceptionType
{
    private final Message message;

    public SimpleCommandExceptionType(Message message)
    {
        this.message = message;
    }

    public CommandSyntaxException create()
    {
        return new CommandSyntaxException(message, null, -1);
    }

    /**
     * The error names the reader's input and cursor as the place where the input went wrong.
     */
    public CommandSyntaxException createWithContext(ImmutableStringReader reader)
    {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }

    @Override
    public String toString()
    {
        return message.getString();
    }
}
