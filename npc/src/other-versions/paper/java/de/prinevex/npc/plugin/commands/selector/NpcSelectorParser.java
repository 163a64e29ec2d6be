/*
 * Turns a selector string from a Brigadier StringReader into an NpcSelector that picks NPCs
 * relative to an origin Location. parse() reads either an @-type (a, n, p, r, s) or a bare NPC
 * name, then an optional bracketed key=value block handled by parseArguments and parseKeyValue.
 * Filters on tags, names and nbt-style entries become Predicate<NPC> entries, negated when the
 * value starts with '!', while distance and limit set fields directly. All of this state sits in
 * the instance fields and accumulates while reading, and parse() passes it to the NpcSelector
 * constructor at the end.
 */
package de.prinevex.npc.plugin.commands.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import de.prinevex.npc.api.manager.NpcCombatManager;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.objects.NpcSkin;
import de.prinevex.npc.api.objects.Skin;
import de.prinevex.npc.api.wrapper.enums.ChatFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;

public class NpcSelectorParser
{
    private final StringReader reader;
    private final Location origin;
    /**
     * Every filter added here must hold for an NPC to be selected. Entries are already negated
     * where the selector used '!'.
     */
    private final List<Predicate<NPC>> predicates = new ArrayList<>();

    private boolean allMatches = false;
    private boolean nearestOnly = false;
    private boolean randomOnly = false;
    private String npcName = null;
    private Double minDistance = null;
    private Double maxDistance = null;
    private Integer maxResults = null;
    private boolean selfOnly = false;

    public NpcSelectorParser(StringReader reader, Location origin)
    {
        this.reader = reader;
        this.origin = origin;
    }

    /**
     * Compares by the runtime type of the combat value. For a Boolean, any raw text other than
     * "true" (case-insensitive) parses as false. For a Number, the range syntax of
     * matchNumberRange applies, so hp 15.0 against "10..20" matches. Other types compare by
     * string, ignoring case.
     */
    private static boolean matchCombatProperty(NPC npc, String key, String rawValue)
    {
        Object val = getCombatValue(npc, key);
        if (val == null) return false;

        return switch (val)
        {
            case Boolean boolVal -> Boolean.parseBoolean(rawValue) == boolVal;
            case Number numVal -> matchNumberRange(numVal.doubleValue(), rawValue);
            default -> val.toString().equalsIgnoreCase(rawValue);
        };
    }

    /**
     * Keys are matched case-insensitively. An unknown key yields null, which makes
     * matchCombatProperty return false.
     */
    private static Object getCombatValue(NPC npc, String key)
    {
        NpcCombatManager combatManager = npc.getCombatManager();
        return switch (key.toLowerCase())
        {
            case "hp" -> combatManager.getCurrentHealth();
            case "max_hp" -> combatManager.getMaxHealth();
            case "combat" -> combatManager.isEnabled();
            default -> null;
        };
    }

    /**
     * Accepts "min..max" with either side empty for an open bound, inclusive at both ends. For
     * example, 20 against "..20" matches and 21 does not. A single number matches when it lies
     * within 0.0001 of the value, so "50" matches 50.00001.
     */
    private static boolean matchNumberRange(double val, String rangeStr)
    {
        if(rangeStr == null || rangeStr.isBlank()) return false;

        int dotDotPos = rangeStr.indexOf("..");
        if(dotDotPos != -1)
        {
            String left = rangeStr.substring(0, dotDotPos).trim();
            String right = rangeStr.substring(dotDotPos + 2).trim();

            Double min = parseDoubleHelper(left);
            Double max = parseDoubleHelper(right);

            if(min != null && val < min) return false;
            return max == null || !(val > max);
        }
        else
        {
            Double target = parseDoubleHelper(rangeStr.trim());
            return target != null && Math.abs(val - target) < 0.0001;
        }
    }

    /**
     * Returns null for empty or unparsable text, which the range check treats as no bound.
     */
    private static Double parseDoubleHelper(String str)
    {
        if(str == null || str.isEmpty()) return null;
        try
        {
            return Double.parseDouble(str);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * A leading '@' selects by type. Any other first character starts a name, which limits the
     * result to one NPC. An optional '[...]' block may follow either form.
     */
    public NpcSelector parse() throws CommandSyntaxException
    {
        if(!reader.canRead())
        {
            throw new SimpleCommandExceptionType(() -> "Expected selector identifier (@a, @n, etc.)")
                    .createWithContext(reader);
        }

        char first = reader.read();
        if(first == '@')
        {
            parseSelectorType();
        }
        else
        {
            // read() has already consumed the first character of the name, so the cursor steps
            // back before the whole name is read.
            reader.setCursor(reader.getCursor() - 1);
            // readString stops an unquoted name at characters such as '[' or a space, so
            // "Bob[tag=x]" yields "Bob" and the arguments still parse.
            npcName = reader.readString();
            maxResults = 1;
        }

        if(reader.canRead() && reader.peek() == '[')
        {
            reader.skip();
            parseArguments();
        }

        return new NpcSelector(allMatches, selfOnly, nearestOnly, randomOnly, npcName, minDistance, maxDistance, maxResults,
                predicates, origin, null);
    }

    private void parseSelectorType() throws CommandSyntaxException
    {
        if(!reader.canRead())
            throw new SimpleCommandExceptionType(() -> "Incomplete selector").createWithContext(reader);

        // @n and @p both mean nearest with one result, @r means one random NPC, and @a sets no
        // limit. @s additionally requires an execute-as context.
        char type = reader.read();
        switch (type)
        {
            case 'a' -> allMatches = true;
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
                if(!hasExecuteAsContext())
                {
                    throw new SimpleCommandExceptionType(() -> "@s selector can only be used with 'execute as'")
                            .createWithContext(reader);
                }
                selfOnly = true;
                maxResults = 1;
            }
            default -> throw new SimpleCommandExceptionType(() -> "Unknown selector type: @" + type).createWithContext(reader);
        }
    }

    private boolean hasExecuteAsContext()
    {
        String textBefore = reader.getString().substring(0, reader.getCursor());
        Pattern pattern = Pattern.compile("\\bexecute\\s+as\\b");
        Matcher matcher = pattern.matcher(textBefore);

        int executeAsCount = 0;
        int lastExecuteAsEnd = -1;
        while (matcher.find())
        {
            executeAsCount++;
            lastExecuteAsEnd = matcher.end();
        }

        if(executeAsCount == 0)
        {
            return false;
        }

        String afterLastAs = textBefore.substring(lastExecuteAsEnd).trim();
        return !afterLastAs.isEmpty() && (!afterLastAs.startsWith("@") || afterLastAs.contains(" ")) || executeAsCount > 1;
    }

    /**
     * Reads key=value pairs separated by commas until ']'. If the text runs out first, the loop
     * simply ends.
     */
    private void parseArguments() throws CommandSyntaxException
    {
        while (reader.canRead())
        {
            reader.skipWhitespace();
            String key = readKey();
            reader.skipWhitespace();

            // An empty key directly before ']' covers "[]" and a trailing comma such as
            // "[tag=a,]".
            if(key.isBlank() && reader.canRead() && reader.peek() == ']')
            {
                reader.skip();
                break;
            }

            if(!reader.canRead() || reader.read() != '=')
                throw new SimpleCommandExceptionType(() -> "Expected '=' after key " + key).createWithContext(reader);

            reader.skipWhitespace();
            parseKeyValue(key);
            reader.skipWhitespace();

            if(!reader.canRead())
                break;
            char next = reader.peek();
            if(next == ']')
            {
                reader.skip();
                break;
            }
            else if(next == ',')
            {
                reader.skip();
            }
            else
            {
                throw new SimpleCommandExceptionType(() -> "Expected ',' or ']'").createWithContext(reader);
            }
        }
    }

    /**
     * Consumes Java identifier characters, so "max_hp" is one key. The result is empty when the
     * next character is not one, for example ']' or '='.
     */
    private String readKey()
    {
        int start = reader.getCursor();
        while (reader.canRead() && Character.isJavaIdentifierPart(reader.peek()))
        {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    private void parseKeyValue(String key) throws CommandSyntaxException
    {
        // A '!' right after '=' negates the filter built for this key. For nbt it negates every
        // entry inside the braces. The distance and limit branches never read this flag.
        boolean inverted = reader.canRead() && reader.peek() == '!';
        if(inverted)
            reader.skip();

        switch (key.toLowerCase())
        {
            // Expects {key:value, ...}. Each entry becomes its own predicate, and all of them must
            // match.
            case "nbt" -> {
                if (reader.canRead() && reader.peek() == '{') {
                    reader.skip(); // {
                    while (reader.canRead()) {
                        reader.skipWhitespace();

                        // Check if we are at the end of the NBT list
                        if (reader.canRead() && reader.peek() == '}') {
                            reader.skip(); // }
                            break;
                        }

                        String optionKey = reader.readString();

                        reader.skipWhitespace();
                        if (!reader.canRead() || reader.read() != ':') {
                            throw new SimpleCommandExceptionType(() -> "Expected ':' between key and value").createWithContext(reader);
                        }
                        reader.skipWhitespace();

                        String optionVal = reader.readString();

                        // These three keys are checked against the combat manager, so their values
                        // get number-range or boolean handling instead of plain text comparison.
                        if (optionKey.equalsIgnoreCase("combat") || optionKey.equalsIgnoreCase("hp") || optionKey.equalsIgnoreCase("max_hp")) {
                            addPredicate(npc -> matchCombatProperty(npc, optionKey, optionVal), inverted);
                        } else {
                            NpcOption<?, ?> matchedOption = null;
                            // Option paths are compared ignoring case. The first option whose path
                            // matches wins, and a key with no matching path falls through to
                            // custom data.
                            for (NpcOption<?, ?> option : NpcOption.values()) {
                                if (option.getPath().equalsIgnoreCase(optionKey)) {
                                    matchedOption = option;
                                    break;
                                }
                            }

                            if (matchedOption != null) {
                                NpcOption<?, ?> opt = matchedOption;
                                addPredicate(npc -> {
                                    Object val = npc.getOption(opt);

                                    // An unset option can only match a null value.
                                    if (val == null) return optionVal == null;

                                    return switch (val) {
                                        // A skin with a placeholder is compared by that
                                        // placeholder. Otherwise it is compared by the name of its
                                        // skin.
                                        case NpcSkin npcSkin -> npcSkin.getPlaceholder() != null ?
                                                npcSkin.getPlaceholder().equalsIgnoreCase(optionVal) :
                                                npcSkin.getSkin().name().equalsIgnoreCase(optionVal);
                                        case Skin s -> s.name().equalsIgnoreCase(optionVal);
                                        case ChatFormat chatFormat -> chatFormat.name().equalsIgnoreCase(optionVal);
                                        default -> val.toString().equalsIgnoreCase(optionVal);
                                    };
                                }, inverted);
                            } else {
                                addPredicate(npc -> {
                                    // Custom data matches when its string form equals the value
                                    // ignoring case. A missing entry never matches, even when the
                                    // filter is inverted before negation.
                                    Object val = npc.getCustomData(optionKey);
                                    return val != null && val.toString().equalsIgnoreCase(optionVal);
                                }, inverted);
                            }
                        }

                        reader.skipWhitespace();
                        // After an entry, a comma continues and '}' ends the block. Any other
                        // character makes the next loop pass try to read it as the next entry's
                        // key.
                        if (reader.canRead() && reader.peek() == ',') {
                            reader.skip();
                        } else if (reader.canRead() && reader.peek() == '}') {
                            reader.skip();
                            break;
                        }
                    }
                } else {
                    throw new SimpleCommandExceptionType(() -> "Expected '{' at start of NBT parameter").createWithContext(reader);
                }
            }
            case "tag" -> {
                String tagVal = reader.readString();
                addPredicate(npc -> {
                    Set<String> tags = npc.getTags();
                    // An NPC with a null tag set fails the filter. Otherwise, any tag equal to the
                    // value, ignoring case, passes.
                    return tags != null && tags.stream().anyMatch(t -> t.equalsIgnoreCase(tagVal));
                }, inverted);
            }
            case "name" -> {
                String nameVal = reader.readString();
                addPredicate(npc -> {
                    // The component name is reduced to plain text, so colours and formatting do
                    // not affect the comparison.
                    String name = PlainTextComponentSerializer.plainText().serialize(npc.getName());
                    return name.equalsIgnoreCase(nameVal);
                }, inverted);
            }
            case "distance" -> {
                // An unquoted string may contain '.', so "2..8" arrives as a single token.
                String val = reader.readUnquotedString();
                parseDistanceRange(val);
            }
            // Overrides any limit implied by the selector type. For example, "@r[limit=3]" sets
            // the limit to 3.
            case "limit" -> maxResults = reader.readInt();
            default -> throw new SimpleCommandExceptionType(() -> "Unknown selector key: " + key).createWithContext(reader);
        }
    }

    private void addPredicate(Predicate<NPC> predicate, boolean inverted)
    {
        if(inverted)
            predicates.add(predicate.negate());
        else
            predicates.add(predicate);
    }

    /**
     * "2..8" sets min 2 and max 8, "..10" leaves min null and sets max 10, and a single "5" sets
     * both bounds to 5.
     */
    private void parseDistanceRange(String raw)
    {
        int dotDotPos = raw.indexOf("..");
        if(dotDotPos != -1)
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

    private Double parseDouble(String str)
    {
        if(str == null)
            return null;
        str = str.trim();
        // A lone "." is treated like an empty side instead of being handed to Double.parseDouble.
        if(str.isEmpty() || str.equals("."))
            return null;
        try
        {
            return Double.parseDouble(str);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
