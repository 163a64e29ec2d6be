// Part of the stand-in for the Minecraft server: reads SNBT text into NBT values.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.regex.Pattern;

public class TagParser
{
    private static final SimpleCommandExceptionType EXPECTED_VALUE = new SimpleCommandExceptionType(new LiteralMessage("Expected value"));
    private static final SimpleCommandExceptionType TRAILING = new SimpleCommandExceptionType(new LiteralMessage("Unexpected trailing data"));
    private static final SimpleCommandExceptionType EXPECTED_KEY = new SimpleCommandExceptionType(new LiteralMessage("Expected key"));
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private final StringReader reader;

    public TagParser(StringReader reader)
    {
        this.reader = reader;
    }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException
    {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.readStruct();
        parser.reader.skipWhitespace();
        if(parser.reader.canRead())
            throw TRAILING.createWithContext(parser.reader);
        return tag;
    }

    /**
     * Nesting depth has no limit here, unlike the server's parser, which rejects SNBT that is
     * nested too deeply.
     */
    public CompoundTag readStruct() throws CommandSyntaxException
    {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while(reader.canRead() && reader.peek() != '}')
        {
            int start = reader.getCursor();
            String key = reader.canRead() && isQuote(reader.peek()) ? reader.readStringUntil(reader.read()) : reader.readUnquotedString();
            if(key.isEmpty())
            {
                reader.setCursor(start);
                throw EXPECTED_KEY.createWithContext(reader);
            }
            expect(':');
            tag.put(key, readValue());
            if(!hasElementSeparator())
                break;
        }
        expect('}');
        return tag;
    }

    public Tag readValue() throws CommandSyntaxException
    {
        reader.skipWhitespace();
        if(!reader.canRead())
            throw EXPECTED_VALUE.createWithContext(reader);
        char next = reader.peek();
        if(next == '{')
            return readStruct();
        if(next == '[')
            return readList();
        if(isQuote(next))
            return StringTag.valueOf(reader.readStringUntil(reader.read()));
        int start = reader.getCursor();
        String token = reader.readUnquotedString();
        if(token.isEmpty())
        {
            reader.setCursor(start);
            throw EXPECTED_VALUE.createWithContext(reader);
        }
        return type(token);
    }

    private Tag readList() throws CommandSyntaxException
    {
        expect('[');
        String prefix = "";
        // A B;, I; or L; prefix only marks the list for printing, and its elements are read and
        // kept as any values, where the server builds a byte, int or long array and rejects
        // elements of other types.
        if(reader.canRead(2) && reader.getString().charAt(reader.getCursor() + 1) == ';' && "BIL".indexOf(reader.peek()) >= 0)
        {
            prefix = reader.read() + ";";
            reader.skip();
        }
        ListTag list = new ListTag(prefix);
        reader.skipWhitespace();
        while(reader.canRead() && reader.peek() != ']')
        {
            list.add(readValue());
            if(!hasElementSeparator())
                break;
        }
        expect(']');
        return list;
    }

    private Tag type(String token)
    {
        try
        {
            char last = Character.toLowerCase(token.charAt(token.length() - 1));
            String number = token.substring(0, token.length() - 1);
            if(last == 'b' && INTEGER.matcher(number).matches())
                return NumericTag.valueOf(Byte.parseByte(number));
            if(last == 's' && INTEGER.matcher(number).matches())
                return NumericTag.valueOf(Short.parseShort(number));
            if(last == 'l' && INTEGER.matcher(number).matches())
                return NumericTag.valueOf(Long.parseLong(number));
            if(last == 'f' && DECIMAL.matcher(number).matches())
                return NumericTag.valueOf(Float.parseFloat(number));
            if(last == 'd' && DECIMAL.matcher(number).matches())
                return NumericTag.valueOf(Double.parseDouble(number));
            if(INTEGER.matcher(token).matches())
                return NumericTag.valueOf(Integer.parseInt(token));
            if(DECIMAL.matcher(token).matches())
                return NumericTag.valueOf(Double.parseDouble(token));
        }
        catch(NumberFormatException ignored)
        {
            // Out of range: the token stays a string.
        }
        if(token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false"))
            return NumericTag.valueOf((byte) (token.equalsIgnoreCase("true") ? 1 : 0));
        return StringTag.valueOf(token);
    }

    private static boolean isQuote(char c)
    {
        return c == '"' || c == '\'';
    }

    private boolean hasElementSeparator()
    {
        reader.skipWhitespace();
        if(reader.canRead() && reader.peek() == ',')
        {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException
    {
        reader.skipWhitespace();
        if(!reader.canRead() || reader.peek() != c)
            throw new SimpleCommandExceptionType(new LiteralMessage("Expected '" + c + "'")).createWithContext(reader);
        reader.skip();
    }
}
