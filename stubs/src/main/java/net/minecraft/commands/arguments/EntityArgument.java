// Part of the stand-in for the Minecraft server: the entity and player command arguments (selectors with name, type, tag, nbt, distance and limit, names, UUIDs).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;

public class EntityArgument implements ArgumentType<EntitySelector>
{
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    private static final SimpleCommandExceptionType INVALID_RANGE = new SimpleCommandExceptionType(new LiteralMessage("Expected value or range of values"));
    private static final SimpleCommandExceptionType UNKNOWN_SELECTOR = new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));
    private static final SimpleCommandExceptionType ONLY_PLAYERS = new SimpleCommandExceptionType(
            new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly)
    {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity()
    {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities()
    {
        return new EntityArgument(false, false);
    }

    public static EntityArgument player()
    {
        return new EntityArgument(true, true);
    }

    public static EntityArgument players()
    {
        return new EntityArgument(false, true);
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException
    {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static List<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException
    {
        List<Entity> entities = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if(entities.isEmpty())
            throw EntitySelector.NO_ENTITIES.create();
        return entities;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException
    {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static List<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException
    {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if(players.isEmpty())
            throw EntitySelector.NO_PLAYERS.create();
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException
    {
        int start = reader.getCursor();
        EntitySelector selector;
        if(reader.canRead() && reader.peek() == '@')
        {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if("sparen".indexOf(kind) < 0)
            {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader);
            }
            String nameFilter = null;
            String type = null;
            BiPredicate<Entity, Vec3> filter = (e, origin) -> true;
            int limit = kind == 'a' || kind == 'e' ? Integer.MAX_VALUE : 1;
            if(reader.canRead() && reader.peek() == '[')
            {
                reader.skip();
                while(reader.canRead() && reader.peek() != ']')
                {
                    reader.skipWhitespace();
                    String key = reader.readUnquotedString();
                    reader.skipWhitespace();
                    if(!reader.canRead() || reader.read() != '=')
                    {
                        reader.setCursor(start);
                        throw UNKNOWN_SELECTOR.createWithContext(reader);
                    }
                    reader.skipWhitespace();
                    boolean inverted = reader.canRead() && reader.peek() == '!';
                    if(inverted)
                        reader.skip();
                    BiPredicate<Entity, Vec3> test = null;
                    switch(key)
                    {
                        case "name" ->
                        {
                            String value = reader.readString();
                            test = (e, origin) -> value.equalsIgnoreCase(e.getScoreboardName());
                        }
                        // Entities of this stand-in carry no scoreboard tags and no saved data, so only "tag=" and "nbt={}" match them.
                        case "tag" ->
                        {
                            boolean match = reader.readUnquotedString().isEmpty();
                            test = (e, origin) -> match;
                        }
                        case "nbt" ->
                        {
                            boolean match = new TagParser(reader).readStruct().equals(new CompoundTag());
                            test = (e, origin) -> match;
                        }
                        case "distance" ->
                        {
                            double[] range = readRange(reader);
                            // The distance here uses coordinates alone, so an entity in another
                            // world can match; Minecraft limits a selector with a distance option
                            // to the source's world.
                            test = (e, origin) -> Math.sqrt(EntitySelector.distanceSqr(e, origin)) >= range[0]
                                    && Math.sqrt(EntitySelector.distanceSqr(e, origin)) <= range[1];
                        }
                        case "type" ->
                        {
                            String value = reader.readString();
                            // A "!" before the type is skipped but has no effect, so type=!player
                            // filters like type=player, while Minecraft selects every other type;
                            // an unknown type id is not rejected here either, as it is in
                            // Minecraft.
                            type = value.contains(":") ? value : "minecraft:" + value;
                        }
                        // The limit is taken as written, without Minecraft's check that it is at
                        // least 1.
                        case "limit" -> limit = reader.readInt();
                        // Minecraft accepts more options here, such as x, scores, team or sort,
                        // and reports an unknown key as an unknown option rather than an unknown
                        // selector.
                        default ->
                        {
                            reader.setCursor(start);
                            throw UNKNOWN_SELECTOR.createWithContext(reader);
                        }
                    }
                    if(test != null)
                        filter = filter.and(inverted ? test.negate() : test);
                    reader.skipWhitespace();
                    if(reader.canRead() && reader.peek() == ',')
                        reader.skip();
                }
                if(!reader.canRead())
                {
                    reader.setCursor(start);
                    throw UNKNOWN_SELECTOR.createWithContext(reader);
                }
                reader.skip();
            }
            if(playersOnly && (kind == 'e' || kind == 'n') && !"minecraft:player".equals(type))
            {
                reader.setCursor(start);
                throw ONLY_PLAYERS.createWithContext(reader);
            }
            selector = new EntitySelector(kind, nameFilter, null, type, limit, filter);
        }
        else
        {
            String text = reader.readString();
            // Only empty text is refused here, while Minecraft also refuses a name longer than 16
            // characters that is not a UUID.
            if(text.isEmpty())
            {
                reader.setCursor(start);
                throw INVALID.createWithContext(reader);
            }
            UUID uuid = null;
            try
            {
                uuid = UUID.fromString(text);
            }
            catch(IllegalArgumentException e)
            {
                // Not a UUID: the text is a player name.
            }
            selector = uuid == null ? new EntitySelector((char) 0, text, null, null, 1, null) : new EntitySelector((char) 0, null, uuid, null, 1, null);
        }
        if(single && selector.getMaxResults() > 1)
        {
            reader.setCursor(start);
            throw (playersOnly ? EntitySelector.TOO_MANY_PLAYERS : EntitySelector.TOO_MANY_ENTITIES).createWithContext(reader);
        }
        return selector;
    }

    /**
     * Reads a distance such as "5", "..5", "2.." or "2..5" into its lowest and highest value.
     */
    private static double[] readRange(StringReader reader) throws CommandSyntaxException
    {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        int dots = text.indexOf("..");
        try
        {
            if(dots < 0)
                return new double[]{Double.parseDouble(text), Double.parseDouble(text)};
            String low = text.substring(0, dots);
            String high = text.substring(dots + 2);
            return new double[]{low.isEmpty() ? 0 : Double.parseDouble(low), high.isEmpty() ? Double.MAX_VALUE : Double.parseDouble(high)};
        }
        catch(NumberFormatException e)
        {
            reader.setCursor(start);
            throw INVALID_RANGE.createWithContext(reader);
        }
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
    {
        // Only whole selectors and player names are offered, so text such as "@e[" gets no
        // option-name suggestions, which Minecraft does give.
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for(String option : List.of("@s", "@p", "@a", "@r", "@e", "@n"))
            if(option.startsWith(remaining) && (!playersOnly || !option.equals("@e")))
                builder.suggest(option);
        Bukkit.getOnlinePlayers().stream().map(org.bukkit.entity.Player::getName)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(remaining)).forEach(builder::suggest);
        return builder.buildFuture();
    }
}
