// Part of the stand-in for the Minecraft server: the chat component command argument (JSON text, a quoted string or a bare word).
package net.minecraft.commands.arguments;

import com.google.gson.JsonParseException;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class ComponentArgument implements ArgumentType<Component>
{
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid chat component"));

    public static ComponentArgument textComponent(CommandBuildContext context)
    {
        return new ComponentArgument();
    }

    public static Component getRawComponent(CommandContext<?> context, String name)
    {
        return context.getArgument(name, Component.class);
    }

    /**
     * The component for an entity; this stand-in has no selectors or scores inside components, so it is a copy of the raw one.
     */
    public static Component getResolvedComponent(CommandContext<?> context, String name, Entity entity)
    {
        return getRawComponent(context, name).copy();
    }

    @Override
    public Component parse(StringReader reader) throws CommandSyntaxException
    {
        int start = reader.getCursor();
        if(reader.canRead() && (reader.peek() == '"' || reader.peek() == '\''))
            return Component.literal(reader.readStringUntil(reader.read()));
        // A bare word is a plain string value, as SNBT reads it.
        if(reader.canRead() && StringReader.isAllowedInUnquotedString(reader.peek()))
            return Component.literal(reader.readUnquotedString());
        if(!reader.canRead() || (reader.peek() != '{' && reader.peek() != '['))
            throw INVALID.createWithContext(reader);
        int depth = 0;
        boolean quoted = false;
        while(reader.canRead())
        {
            char c = reader.read();
            if(quoted)
            {
                if(c == '\\')
                    reader.skip();
                else if(c == '"')
                    quoted = false;
            }
            else if(c == '"')
                quoted = true;
            else if(c == '{' || c == '[')
                depth++;
            else if((c == '}' || c == ']') && --depth == 0)
                break;
        }
        try
        {
            return Component.Serializer.fromJson(reader.getString().substring(start, reader.getCursor()));
        }
        catch(JsonParseException | IllegalStateException | UnsupportedOperationException e)
        {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
    }
}
