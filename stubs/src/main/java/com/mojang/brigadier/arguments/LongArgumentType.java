// Part of the stand-in for the Minecraft server: Brigadier long argument with bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long>
{
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum)
    {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * Unlike Brigadier, which also has a longArg() with no bounds, this stub always needs a
     * minimum.
     */
    public static LongArgumentType longArg(long min)
    {
        return longArg(min, Long.MAX_VALUE);
    }

    public static LongArgumentType longArg(long min, long max)
    {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name)
    {
        return context.getArgument(name, Long.class);
    }

    /**
     * Reads the number; one outside the bounds is an error at its start.
     */
    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException
    {
        int start = reader.getCursor();
        long result = reader.readLong();
        if(result < minimum || result > maximum)
        {
            reader.setCursor(start);
            throw BuiltInExceptions.outOfBounds(reader, "Long", result, result < minimum ? minimum : maximum, result < minimum);
        }
        return result;
    }
}
