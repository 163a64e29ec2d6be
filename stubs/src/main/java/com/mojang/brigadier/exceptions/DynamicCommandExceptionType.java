// Part of the stand-in for the Minecraft server: Brigadier error type whose message takes a value.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.Message;

import java.util.function.Function;

public class DynamicCommandExceptionType
{
    private final Function<Object, Message> function;

    public DynamicCommandExceptionType(Function<Object, Message> function)
    {
        this.function = function;
    }

    public CommandSyntaxException createWithContext(ImmutableStringReader reader, Object arg)
    {
        return new CommandSyntaxException(function.apply(arg), reader.getString(), reader.getCursor());
    }
}
