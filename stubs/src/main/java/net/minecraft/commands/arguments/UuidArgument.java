// Part of the stand-in for the Minecraft server: the UUID command argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.UUID;

public class UuidArgument implements ArgumentType<UUID>
{
    /**
     * The message is fixed English text here, where the server uses a translatable one.
     */
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid UUID"));

    public static UuidArgument uuid()
    {
        return new UuidArgument();
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException
    {
        int start = reader.getCursor();
        while(reader.canRead() && (Character.digit(reader.peek(), 16) >= 0 || reader.peek() == '-'))
            reader.skip();
        try
        {
            return UUID.fromString(reader.getString().substring(start, reader.getCursor()));
        }
        catch(IllegalArgumentException e)
        {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
    }
}
