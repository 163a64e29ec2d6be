/*
 * Turns an NPC selector string from a Brigadier StringReader into an NpcSelector. The input is
 * either "@" plus a type letter or a bare NPC name, optionally followed by bracketed key=value
 * arguments. parse() reads the selector token first, then the arguments. Each argument either adds
 * a filter to the shared predicate list or sets distance or limit fields, and the accumulated
 * state is finally passed to the NpcSelector constructor. State only ever accumulates, so each
 * instance is meant for a single parse() call.
 */
package de.prinevex.npc.plugin.commands.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.objects.NpcSkin;
import de.prinevex.npc.api.objects.Skin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Location;

public class NpcSelectorParser
{
    /**
     * Shared with the caller and advanced in place, so after parsing its cursor sits just past the
     * selector and any closing bracket.
     */
    private final StringReader reader;
    /**
     * Not read during parsing; it is handed unchanged to the resulting NpcSelector.
     */
    private final Location origin;
    private final boolean hasExecuteAs;

    /**
     * Filters in the order their keys appear; inverted ones are stored already negated.
     */
    private final List<Predicate<NPC>> predicates = new ArrayList<>();

    private boolean allMatches;
    private boolean nearestOnly;
    private boolean randomOnly;
    private String npcName;
    /**
     * Boxed so null can mean "no bound on this side", as produced by open ranges like "..5".
     */
    private Double minDistance;
    private Double maxDistance;
    /**
     * Null means no cap. A bare name and the n, p, r and s types set it to 1, and a later limit
     * key replaces that value.
     */
    private Integer maxResults;
    private boolean selfOnly;

    /**
     * Creates a new parser for an NPC selector.
     *
     * @param reader       the reader to parse the selector from
     * @param origin       the location relative to which distances/relative selectors are resolved
     * @param hasExecuteAs whether a prior "execute as" has been applied
     */
    public NpcSelectorParser(StringReader reader, Location origin, boolean hasExecuteAs)
    {
        this.reader = reader;
        this.origin = origin;
        this.hasExecuteAs = hasExecuteAs;

        this.allMatches = false;
        this.nearestOnly = false;
        this.randomOnly = false;
        this.npcName = null;
        this.minDistance = null;
        this.maxDistance = null;
        this.maxResults = null;
        this.selfOnly = false;
    }

    /**
     * Parses the selector.
     *
     * @return a complete selector object
     * @throws CommandSyntaxException if the syntax is invalid
     */
    public NpcSelector parse() throws CommandSyntaxException
    {
        if (!reader.canRead())
            throw new SimpleCommandExceptionType(() -> "Expected selector identifier (@a, @n, etc.)").createWithContext(reader);

        char first = reader.read();
        if (first == '@')
            parseSelectorType();
        else
        {
            // read() already consumed the name's first character, so the cursor steps back one
            // before readString(), which accepts quoted or unquoted text.
            reader.setCursor(reader.getCursor() - 1);
            this.npcName = reader.readString();
            // A bare name only sets npcName and the cap; it adds no predicate here.
            this.maxResults = 1;
        }

        // The bracket must follow the selector token directly, because no whitespace is skipped
        // before peeking.
        if (reader.canRead() && reader.peek() == '[')
        {
            reader.skip();
            parseArguments();
        }

        return new NpcSelector(allMatches, selfOnly, nearestOnly, randomOnly, npcName, minDistance, maxDistance, maxResults, predicates, origin,
                null);
    }

    /**
     * Reads the selector type (@a, @n, etc.).
     *
     * @throws CommandSyntaxException if the type is unknown or missing
     */
    private void parseSelectorType() throws CommandSyntaxException
    {
        if (!reader.canRead())
            throw new SimpleCommandExceptionType(() -> "Incomplete selector").createWithContext(reader);

        // Exactly one letter is read, so "@ab" stops after 'a' and the leftover 'b' is not a '['
        // and is left unread.
        char type = reader.read();
        switch (type)
        {
            case 'a' -> allMatches = true;
            // 'n' and 'p' behave identically: nearest NPC, one result.
            case 'n', 'p' ->
            {
                nearestOnly = true;
                maxResults = 1;
            }
            case 'r' ->
            {
                randomOnly = true;
                maxResults = 1;
            }
            case 's' ->
            {
                // @s needs an execute-as context, so it fails here at parse time instead of
                // selecting nothing later.
                if (!hasExecuteAs)
                    throw new SimpleCommandExceptionType(() -> "@s selector can only be used with 'execute as'").createWithContext(reader);
                selfOnly = true;
                maxResults = 1;
            }
            default -> throw new SimpleCommandExceptionType(() -> "Unknown selector type: @" + type).createWithContext(reader);
        }
    }

    /**
     * Reads the arguments within the brackets.
     *
     * @throws CommandSyntaxException if the format is invalid
     */
    private void parseArguments() throws CommandSyntaxException
    {
        while (reader.canRead())
        {
            reader.skipWhitespace();
            String key = readKey();
            reader.skipWhitespace();

            // An empty key followed by ']' ends the list. This covers "[]" and a trailing comma
            // such as "[tag=a,]". The read() call consumes the character whether or not it is ']'.
            if (key.isBlank() && reader.canRead() && reader.read() == ']')
                break;

            if (!reader.canRead() || reader.read() != '=')
                throw new SimpleCommandExceptionType(() -> "Expected '=' after key " + key).createWithContext(reader);

            reader.skipWhitespace();
            parseKeyValue(key);
            reader.skipWhitespace();

            // If input ends right after a value, continue re-checks the loop condition, which is
            // false, so parsing ends without a closing bracket.
            if (!reader.canRead())
                continue;

            char next = reader.peek();
            if (next == ']')
            {
                reader.skip();
                break;
            }
            else if (next == ',')
                reader.skip();
            else
                throw new SimpleCommandExceptionType(() -> "Expected ',' or ']'").createWithContext(reader);
        }
    }

    /**
     * Reads the key.
     *
     * @return the read key
     */
    private String readKey()
    {
        int start = reader.getCursor();
        // Keys consist of Java identifier characters (letters, digits, '_', '$'), so an '=' or
        // space ends the key, and a key may be empty.
        while (reader.canRead() && Character.isJavaIdentifierPart(reader.peek()))
            reader.skip();

        return reader.getString().substring(start, reader.getCursor());
    }

    /**
     * Parses the value of a key.
     *
     * @param key the parsed key
     * @throws CommandSyntaxException if the value is invalid
     */
    private void parseKeyValue(String key) throws CommandSyntaxException
    {
        // A '!' right after '=' (and any whitespace) inverts the filter. Only the nbt, tag and
        // name keys use the flag; distance and limit read it and ignore it.
        boolean inverted = reader.canRead() && reader.peek() == '!';
        if (inverted)
            reader.skip();

        // Lower-casing makes keys like "TAG" and "tag" equivalent.
        switch (key.toLowerCase())
        {
            case "nbt" ->
            {
                if (!reader.canRead() || reader.peek() != '{')
                    throw new SimpleCommandExceptionType(() -> "Expected '{' at start of NBT parameter").createWithContext(reader);
                reader.skip();

                // Pairs have the form {key:value,...}. Each pair adds its own predicate, so
                // nbt=!{a:1,b:2} stores not(a=1) and not(b=2) as two separate filters.
                while (reader.canRead())
                {
                    reader.skipWhitespace();
                    if (!reader.canRead())
                        throw new SimpleCommandExceptionType(() -> "Expected '}' at end of NBT parameter").createWithContext(reader);
                    if (reader.peek() == '}')
                    {
                        reader.skip();
                        break;
                    }

                    String optionKey = reader.readString();
                    reader.skipWhitespace();
                    if (!reader.canRead() || reader.read() != ':')
                        throw new SimpleCommandExceptionType(() -> "Expected ':' between key and value").createWithContext(reader);
                    reader.skipWhitespace();
                    String optionVal = reader.readString();

                    NpcOption<?, ?> matchedOption = null;
                    // Linear search over all options by path, ignoring case; the first match wins.
                    for (NpcOption<?, ?> opt : NpcOption.values())
                    {
                        if (opt.getPath().equalsIgnoreCase(optionKey))
                        {
                            matchedOption = opt;
                            break;
                        }
                    }

                    if (matchedOption != null)
                    {
                        // An effectively final copy is needed because the lambda below captures
                        // it.
                        NpcOption<?, ?> opt = matchedOption;

                        addPredicate(npc ->
                        {
                            Object val = npc.getOption(opt);

                            // Skins are compared by placeholder when one is set, otherwise by the
                            // skin's name. For example, a placeholder "%player%" matches only the
                            // value "%player%", not the resolved skin name.
                            if (val instanceof NpcSkin npcSkin)
                            {
                                if (npcSkin.getPlaceholder() != null)
                                    return npcSkin.getPlaceholder().equalsIgnoreCase(optionVal);
                                else
                                    return npcSkin.getSkin().name().equalsIgnoreCase(optionVal);
                            }
                            else if (val instanceof Skin skin)
                                return skin.name().equalsIgnoreCase(optionVal);
                            else
                                return val != null && val.toString().equalsIgnoreCase(optionVal);
                        }, inverted);
                    }
                    else
                    {
                        // Keys that match no option path fall back to the NPC's custom data under
                        // the key exactly as written.
                        addPredicate(npc ->
                        {
                            Object val = npc.getCustomData(optionKey);
                            return val != null && val.toString().equalsIgnoreCase(optionVal);
                        }, inverted);
                    }

                    // Only '}' ends the block early. If neither ',' nor '}' follows, the loop
                    // reads the next pair directly, so "{a:1 b:2}" is accepted.
                    reader.skipWhitespace();
                    if (reader.canRead() && reader.peek() == ',')
                        reader.skip();
                    else if (reader.canRead() && reader.peek() == '}')
                    {
                        reader.skip();
                        break;
                    }
                }
            }

            case "tag" ->
            {
                String tagVal = reader.readString();
                addPredicate(npc ->
                {
                    // An NPC with a null tag set never matches, and matches any inverted tag
                    // filter.
                    Set<String> tags = npc.getTags();
                    return tags != null && tags.stream().anyMatch(t -> t.equalsIgnoreCase(tagVal));
                }, inverted);
            }

            case "name" ->
            {
                String nameVal = reader.readString();
                addPredicate(npc ->
                {
                    // Compares the plain text of the name with colour formatting removed, so
                    // formatting codes in the NPC name do not block a match.
                    String name = npc.getName().toLegacyNoColor(false);
                    return name.equalsIgnoreCase(nameVal);
                }, inverted);
            }

            case "distance" ->
            {
                // Brigadier's unquoted strings allow digits, '.', '-' and '+', so a range like
                // "1..5" is read as a single token.
                String value = reader.readUnquotedString();
                parseDistanceRange(value);
            }

            // Replaces any cap set by the selector type; for example, @n[limit=3] ends with
            // maxResults 3.
            case "limit" -> this.maxResults = reader.readInt();

            default -> throw new SimpleCommandExceptionType(() -> "Unknown selector key: " + key).createWithContext(reader);
        }
    }

    /**
     * Adds a predicate to the selector's filters.
     *
     * @param predicate the predicate
     * @param inverted  whether the predicate should be inverted
     */
    private void addPredicate(Predicate<NPC> predicate, boolean inverted)
    {
        if (inverted)
            predicates.add(predicate.negate());
        else
            predicates.add(predicate);
    }

    /**
     * Parses the distance.
     *
     * @param raw raw value of distance
     */
    private void parseDistanceRange(String raw)
    {
        // For example, "2..5" gives min 2 and max 5, "..5" gives min null and max 5, "3.." gives
        // min 3 and max null, and a plain "4" sets both to 4.
        int dotDotPos = raw.indexOf("..");
        if (dotDotPos != -1)
        {
            String left = raw.substring(0, dotDotPos);
            String right = raw.substring(dotDotPos + 2);
            this.minDistance = parseDouble(left);
            this.maxDistance = parseDouble(right);
        }
        else
        {
            Double val = parseDouble(raw);
            this.minDistance = val;
            this.maxDistance = val;
        }
    }

    /**
     * Parses a double.
     *
     * @param str the string to parse
     * @return the double or {@code null} if not available
     */
    private Double parseDouble(String str)
    {
        if (str == null)
            return null;
        str = str.trim();
        // An empty side or a lone "." yields null, which the range treats as an open bound.
        if (str.isEmpty() || str.equals("."))
            return null;

        try
        {
            return Double.parseDouble(str);
        }
        catch (NumberFormatException e)
        {
            // Unparseable text also becomes null, so "abc..5" behaves like "..5" instead of
            // raising a syntax error.
            return null;
        }
    }
}
