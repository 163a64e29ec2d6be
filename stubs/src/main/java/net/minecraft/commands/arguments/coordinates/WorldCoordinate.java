// Part of the stand-in for the Minecraft server: one coordinate of a command argument, absolute or relative ("~").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public record WorldCoordinate(boolean relative, double value)
{
    private static final SimpleCommandExceptionType EXPECTED = new SimpleCommandExceptionType(new LiteralMessage("Expected a coordinate"));
    private static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected more coordinates)"));

    public double get(double base)
    {
        return relative ? base + value : value;
    }

    /**
     * Reads "~", "~1.5" or "2"; with centerIntegers, a whole absolute number means the middle of its block (+0.5).
     */
    public static WorldCoordinate parse(StringReader reader, boolean centerIntegers) throws CommandSyntaxException
    {
        if(!reader.canRead())
            throw EXPECTED.createWithContext(reader);
        if(reader.peek() == '~')
        {
            reader.skip();
            return new WorldCoordinate(true, reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0);
        }
        int start = reader.getCursor();
        double value = reader.readDouble();
        boolean whole = !reader.getString().substring(start, reader.getCursor()).contains(".");
        return new WorldCoordinate(false, centerIntegers && whole ? value + 0.5 : value);
    }

    /**
     * Reads the space between two coordinates.
     */
    static void readSeparator(StringReader reader) throws CommandSyntaxException
    {
        if(!reader.canRead() || reader.peek() != ' ')
            throw INCOMPLETE.createWithContext(reader);
        reader.skip();
    }
}
