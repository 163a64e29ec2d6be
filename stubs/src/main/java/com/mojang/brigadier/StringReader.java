// Part of the stand-in for the Minecraft server: Brigadier input reader.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Function;

/**
 * Reads words, numbers and quoted strings from a command line, keeping a cursor into it.
 */
public class StringReader implements ImmutableStringReader
{
    private final String string;
    private int cursor;

    public StringReader(String string)
    {
        this.string = string;
    }

    public StringReader(StringReader other)
    {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    @Override
    public String getString()
    {
        return string;
    }

    @Override
    public int getCursor()
    {
        return cursor;
    }

    public void setCursor(int cursor)
    {
        this.cursor = cursor;
    }

    @Override
    public int getTotalLength()
    {
        return string.length();
    }

    @Override
    public String getRemaining()
    {
        return string.substring(cursor);
    }

    @Override
    public boolean canRead(int length)
    {
        return cursor + length <= string.length();
    }

    @Override
    public boolean canRead()
    {
        return canRead(1);
    }

    @Override
    public char peek()
    {
        return string.charAt(cursor);
    }

    public char read()
    {
        return string.charAt(cursor++);
    }

    public void skip()
    {
        cursor++;
    }

    public void skipWhitespace()
    {
        while(canRead() && Character.isWhitespace(peek()))
            skip();
    }

    public static boolean isAllowedInUnquotedString(char c)
    {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /**
     * Reads the characters a number may hold (digits, '.' and '-') and converts them; on failure
     * the cursor goes back to the start of the number.
     */
    private <T> T readNumber(String kind, Function<String, T> parser) throws CommandSyntaxException
    {
        int start = cursor;
        // Character.isDigit also matches non-ASCII decimal digits, which Integer.parseInt and
        // Long.parseLong accept, so this stub reads them as part of a number; Brigadier stops at
        // anything outside ASCII 0 to 9, '.' and '-'.
        while(canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-'))
            skip();
        String number = string.substring(start, cursor);
        try
        {
            if(!number.isEmpty())
                return parser.apply(number);
        }
        catch(NumberFormatException ignored)
        {
        }
        cursor = start;
        throw BuiltInExceptions.number(this, kind, number);
    }

    public int readInt() throws CommandSyntaxException
    {
        return readNumber("integer", Integer::parseInt);
    }

    public long readLong() throws CommandSyntaxException
    {
        return readNumber("long", Long::parseLong);
    }

    /**
     * Brigadier also offers readFloat, which this stub lacks; only int, long and double can be
     * read here.
     */
    public double readDouble() throws CommandSyntaxException
    {
        return readNumber("double", Double::parseDouble);
    }

    public String readUnquotedString()
    {
        int start = cursor;
        while(canRead() && isAllowedInUnquotedString(peek()))
            skip();
        return string.substring(start, cursor);
    }

    /**
     * Reads up to the terminator, which is consumed. A backslash escapes the terminator or
     * another backslash.
     */
    public String readStringUntil(char terminator) throws CommandSyntaxException
    {
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while(canRead())
        {
            char c = read();
            if(escaped)
            {
                if(c != terminator && c != '\\')
                {
                    cursor--;
                    throw BuiltInExceptions.INVALID_ESCAPE.createWithContext(this, String.valueOf(c));
                }
                result.append(c);
                escaped = false;
            }
            else if(c == '\\')
                escaped = true;
            else if(c == terminator)
                return result.toString();
            else
                result.append(c);
        }
        throw BuiltInExceptions.EXPECTED_END_OF_QUOTE.createWithContext(this);
    }

    /**
     * Reads a string in double or single quotes when the next character opens one, else an
     * unquoted word.
     */
    public String readString() throws CommandSyntaxException
    {
        // Brigadier also offers readQuotedString and expect, which this stub lacks, so quoted text
        // can only be read through this method or readStringUntil.
        if(!canRead())
            return "";
        char next = peek();
        if(next == '"' || next == '\'')
        {
            skip();
            return readStringUntil(next);
        }
        return readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException
    {
        int start = cursor;
        String value = readString();
        if(value.isEmpty())
            throw BuiltInExceptions.EXPECTED_BOOL.createWithContext(this);
        if(value.equals("true") || value.equals("false"))
            return value.equals("true");
        cursor = start;
        throw BuiltInExceptions.INVALID_BOOL.createWithContext(this, value);
    }
}
