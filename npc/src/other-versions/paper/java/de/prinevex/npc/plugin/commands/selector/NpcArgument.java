/*
 * Defines a Paper command argument that parses NPC selector text into an NpcSelector, resolves it
 * against the command source when the command runs, and builds tab completions by hand. Parsing is
 * handed to NpcSelectorParser; the single-NPC variant then rejects any selector whose result limit
 * is missing or above one. The static getters combine the parsed selector with the source's
 * location and with the NPC that NpcContextRegistry holds for that same source object, which is
 * passed to the selector as its self NPC. Suggestions come from scanning the raw remaining input
 * for the last bracket and any unclosed nbt={...} block.
 */
package de.prinevex.npc.plugin.commands.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import de.prinevex.npc.api.manager.NpcManager;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.plugin.commands.EditCommand;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.CustomArgumentType;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.EntitySelectorArgumentResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pose;
import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.NonNull;

/**
 * Custom command argument type for selecting NPCs.
 * <p>
 * Supports single NPC selection (e.g., @n, @s) or multiple NPC selection (e.g., @a).
 */
public class NpcArgument implements CustomArgumentType<NpcSelector, EntitySelectorArgumentResolver>
{
    /**
     * Thrown by parse when a single-NPC argument receives a selector that could match more than
     * one NPC.
     */
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_NPC = new SimpleCommandExceptionType(
            () -> "Only a single NPC is allowed, but the provided selector allows more.");
    /**
     * Thrown by both static getters when the resolved selector yields an empty list, so callers
     * never get an empty result.
     */
    public static final SimpleCommandExceptionType NO_NPCS_FOUND = new SimpleCommandExceptionType(
            () -> "No NPCs were found matching that selector.");
    /**
     * True for the npc() variant; it controls both the limit check in parse and which native
     * entity type is reported.
     */
    private final boolean single;

    protected NpcArgument(boolean single)
    {
        this.single = single;
    }

    /**
     * Factory method for single NPC selector
     */
    public static NpcArgument npc()
    {
        return new NpcArgument(true);
    }

    /**
     * Factory method for multiple NPCs selector
     */
    public static NpcArgument npcs()
    {
        return new NpcArgument(false);
    }

    /**
     * Executes a single-NPC parsing if applicable.
     *
     * @param context     The command context with source info.
     * @param argumentKey The argument name.
     * @return The selected NPC.
     * @throws CommandSyntaxException on parsing or selection errors.
     */
    public static NPC getNpc(CommandContext<CommandSourceStack> context, String argumentKey) throws CommandSyntaxException
    {
        // Brigadier's getArgument throws IllegalArgumentException when no argument with this key
        // was parsed, which the catch below turns into a fallback.
        try
        {
            NpcSelector selector = context.getArgument(argumentKey, NpcSelector.class);
            Location loc = context.getSource().getLocation();
            // The registry is keyed by the source object itself, so only an NPC registered for
            // this exact CommandSourceStack is found; otherwise self is null.
            NPC self = NpcContextRegistry.getSelectedNpc(context.getSource()).orElse(null);

            List<NPC> matches = selector.withContext(loc, self).findNpcs();
            if (matches.isEmpty())
                throw NO_NPCS_FOUND.create();
            // Only the first match is returned; the limit check in parse keeps single-NPC
            // selectors to at most one result.
            return matches.getFirst();
        }
        catch(IllegalArgumentException ex)
        {
            // Falls back to the NPC registered for this source when the argument is absent, and
            // rethrows the original exception when none is registered.
            return NpcContextRegistry.getSelectedNpc(context.getSource()).orElseThrow(() -> ex);
        }

    }

    /**
     * Executes parsing for potentially multiple NPCs.
     *
     * @param context     The command context with source info.
     * @param argumentKey The argument name.
     * @return Collection of matching NPCs.
     * @throws CommandSyntaxException on parsing or selection errors.
     */
    public static Collection<NPC> getNpcs(CommandContext<CommandSourceStack> context, String argumentKey) throws CommandSyntaxException
    {
        // Unlike getNpc there is no registry fallback here, so a missing argument surfaces as the
        // IllegalArgumentException from getArgument.
        NpcSelector selector = context.getArgument(argumentKey, NpcSelector.class);
        Location loc = context.getSource().getLocation();
        NPC self = NpcContextRegistry.getSelectedNpc(context.getSource()).orElse(null);

        List<NPC> matches = selector.withContext(loc, self).findNpcs();
        if (matches.isEmpty())
            throw NO_NPCS_FOUND.create();
        return matches;
    }

    /**
     * Returns suggested values for an NBT key, derived from the option's value type where possible.
     *
     * @param option The matching NPC option, or null.
     * @param key    The key name as typed.
     * @return List of suggested values.
     */
    public static List<String> getOptionValueSuggestions(NpcOption<?, ?> option, String key)
    {
        // The key is lowercased first, so "HP" and "hp" take the same branch; the fixed keys below
        // win before any option type is inspected.
        return switch(key.toLowerCase())
        {
            case "combat" ->
            {
                yield List.of("true", "false");
            }
            case "hp", "max_hp" ->
            {
                // The quoted entries are range forms; listSuggestions strips their outer quotes
                // when the user has already opened a quote.
                yield List.of("20", "\"0..20\"", "\"10..\"");
            }
            default ->
            {
                List<String> list = new ArrayList<>();
                // With no matching option the reflection step is skipped and only the key-based
                // switch below fills the list.
                if(option != null)
                {
                    try
                    {
                        Class<?> type = null;
                        try
                        {
                            // The value type is looked up reflectively, trying getValueClass first
                            // and then getType; if both fail, type stays null.
                            type = (Class<?>) option.getClass().getMethod("getValueClass").invoke(option);
                        }
                        catch(Exception ignored)
                        {
                            try
                            {
                                type = (Class<?>) option.getClass().getMethod("getType").invoke(option);
                            }
                            catch(Exception ignored2)
                            {
                            }
                        }

                        if(type != null)
                        {
                            // A boolean value type short-circuits to true/false regardless of the
                            // key.
                            if(type == Boolean.class || type == boolean.class)
                                yield List.of("true", "false");
                            if(type.isEnum())
                            {
                                // Enum constants are listed by their lowercased name, obtained
                                // through the Reflections helper and cast to String.
                                for(Object constant : type.getEnumConstants())
                                    list.add(((String) Reflections.invokeMethod(constant, "name").get()).toLowerCase());
                                yield list;
                            }
                        }
                    }
                    catch(Exception ignored)
                    {
                    }
                }

                // Reached when there is no option, no resolvable type, or a type that is neither
                // boolean nor enum; values from this switch are appended to the list.
                switch(key.toLowerCase())
                {
                    case "pose" ->
                    {
                        for(Pose p : Pose.values())
                            list.add(p.name().toLowerCase());
                    }
                    case "entity" ->
                    {
                        for(EntityType t : EntityType.values())
                            list.add(t.name().toLowerCase());
                    }
                    case "latency" ->
                    {
                        list.add("100");
                        list.add("200");
                        list.add("400");
                        list.add("800");
                        list.add("1600");
                    }
                    // Any other key falls back to a true/false pair.
                    default ->
                    {
                        list.add("true");
                        list.add("false");
                    }
                }
                yield list;
            }
        };
    }

    /**
     * Parses the string into an {@link NpcSelector}.
     *
     * @param reader The string reader.
     * @return Parsed selector.
     * @throws CommandSyntaxException on format errors.
     */
    @Override
    public @NonNull NpcSelector parse(StringReader reader) throws CommandSyntaxException
    {
        // The start position is kept so that on rejection the error context points at the
        // beginning of the selector, not where parsing stopped.
        int start = reader.getCursor();
        NpcSelector selector = new NpcSelectorParser(reader, null).parse();
        // A missing limit is handled like a limit above one, so the single variant accepts only
        // selectors whose limit is set to 1 or less; for example a limit of 1 passes and 3 is
        // rejected.
        if(single && (selector.maxResults() == null || selector.maxResults() > 1))
        {
            reader.setCursor(start);
            throw ERROR_NOT_SINGLE_NPC.createWithContext(reader);
        }
        return selector;
    }

    /**
     * Returns the native Bukkit argument resolver.
     *
     * @return Underlying entity selector resolver.
     */
    @Override
    public @NotNull ArgumentType<EntitySelectorArgumentResolver> getNativeType()
    {
        // The native type is what Paper exposes for this argument outside the custom parser, so
        // single maps to the one-entity selector and multiple to the many-entity selector.
        return single ? ArgumentTypes.entity() : ArgumentTypes.entities();
    }

    /**
     * Provides tab suggestions for command arguments.
     *
     * @param context The command context with source and input.
     * @param builder The suggestion builder to which suggestions are added.
     * @return A CompletableFuture containing the list of suggestions for the current input.
     */
    @Override
    public <S> @NonNull CompletableFuture<Suggestions> listSuggestions(@NonNull CommandContext<S> context, @NonNull SuggestionsBuilder builder)
    {
        boolean suggestSelf = false;
        List<ParsedCommandNode<S>> nodes = context.getNodes();

        // Scans the parsed nodes for the sequence npc, execute, as; only inside such a chain does
        // @s have an executing NPC to refer to.
        boolean hasExecuteAsAncestor = false;
        boolean immediateAfterExecuteAs = false;
        for(int i = 0; i < nodes.size(); i++)
        {
            if(nodes.get(i).getNode().getName().equalsIgnoreCase("execute") && i > 0 &&
                    nodes.get(i - 1).getNode().getName().equalsIgnoreCase("npc") && i + 1 < nodes.size() &&
                    nodes.get(i + 1).getNode().getName().equalsIgnoreCase("as"))
            {
                hasExecuteAsAncestor = true;
                // When "as" is the last parsed node, the argument being completed is the target of
                // "as" itself, so @s is not offered there.
                if(i + 2 == nodes.size())
                {
                    immediateAfterExecuteAs = true;
                }
            }
        }

        if(hasExecuteAsAncestor && !immediateAfterExecuteAs)
        {
            suggestSelf = true;
        }

        String remaining = builder.getRemaining();

        // Selector keywords are matched by prefix against the typed text; empty input or a lone
        // "@" offers all of them.
        if(remaining.isEmpty() || remaining.startsWith("@"))
        {
            if("@a".startsWith(remaining))
                builder.suggest("@a", () -> "All loaded NPCs");
            if("@n".startsWith(remaining))
                builder.suggest("@n", () -> "Nearest NPC");
            if("@r".startsWith(remaining))
                builder.suggest("@r", () -> "Random NPC");
            if(suggestSelf && "@s".startsWith(remaining))
                builder.suggest("@s", () -> "Current executing NPC");
        }

        if(remaining.contains("["))
        {
            // Only the last opening bracket matters, so with "@a[tag=x][" the scan starts at the
            // final '['.
            int intialBracket = remaining.lastIndexOf('[');
            boolean insideNbt = false;
            int nbtOpenBraceIndex = -1;

            String subAfterBracket = remaining.substring(intialBracket);
            int nbtMatchIdx = -1;
            // The "nbt=" search is case-insensitive but limited to text after that last bracket.
            int idx = subAfterBracket.toLowerCase().indexOf("nbt=");
            if(idx != -1)
                nbtMatchIdx = intialBracket + idx;

            if(nbtMatchIdx != -1)
            {
                int bc = 0;
                // Braces are counted from "nbt=" to the end; a positive count means a block is
                // still open. For "@a[nbt={pose:st" the count ends at 1 and nbtOpenBraceIndex is
                // the index of '{'.
                for(int i = nbtMatchIdx; i < remaining.length(); i++)
                {
                    char c = remaining.charAt(i);
                    if(c == '{')
                    {
                        if(bc == 0)
                            nbtOpenBraceIndex = i;
                        bc++;
                    }
                    else if(c == '}')
                    {
                        bc--;
                    }
                }
                if(bc > 0 && nbtOpenBraceIndex != -1)
                {
                    insideNbt = true;
                }
            }

            if(insideNbt)
            {
                String content = remaining.substring(nbtOpenBraceIndex + 1);
                int lastComma = content.lastIndexOf(',');
                // The field being typed is whatever follows the last comma in the block, e.g.
                // "lat" in "pose:standing,lat".
                String currentField = lastComma == -1 ? content : content.substring(lastComma + 1);
                currentField = currentField.trim();

                // The prefix keeps everything up to the brace, or up to and including the last
                // comma, so each suggestion replaces the whole input with only the current field
                // changed.
                String prefix = remaining.substring(0, nbtOpenBraceIndex + 1);
                if(lastComma != -1)
                    prefix = remaining.substring(0, nbtOpenBraceIndex + 1 + lastComma + 1);

                java.util.Set<String> existingNbtKeys = new HashSet<>();
                int tbc = 0;
                StringBuilder currentKeyBuilder = new StringBuilder();
                boolean parsingKey = true;
                boolean inQuotes = false;

                // Collects keys already written in the block: characters at nesting depth zero
                // outside quotes build a key until ':', and a ',' starts a new key. Quotes
                // preceded by a backslash do not toggle the quoted state.
                for(int i = 0; i < content.length(); i++)
                {
                    char c = content.charAt(i);
                    if(c == '"' && (i == 0 || content.charAt(i - 1) != '\\'))
                    {
                        inQuotes = !inQuotes;
                    }
                    else if(!inQuotes)
                    {
                        if(c == '{' || c == '[')
                        {
                            tbc++;
                        }
                        else if(c == '}' || c == ']')
                        {
                            tbc--;
                        }
                        else if(tbc == 0)
                        {
                            if(c == ':')
                            {
                                existingNbtKeys.add(currentKeyBuilder.toString().trim().toLowerCase());
                                parsingKey = false;
                            }
                            else if(c == ',')
                            {
                                currentKeyBuilder = new StringBuilder();
                                parsingKey = true;
                            }
                            else if(parsingKey)
                            {
                                currentKeyBuilder.append(c);
                            }
                        }
                    }
                }

                // A colon means the user is typing a value, e.g. "pose:st" gives key "pose" and
                // partial value "st".
                if(currentField.contains(":"))
                {
                    int colonIdx = currentField.indexOf(':');
                    String parsedKeyRaw = currentField.substring(0, colonIdx).trim();
                    if(parsedKeyRaw.endsWith("\""))
                        parsedKeyRaw = parsedKeyRaw.substring(0, parsedKeyRaw.length() - 1);
                    if(parsedKeyRaw.startsWith("\""))
                        parsedKeyRaw = parsedKeyRaw.substring(1);

                    String valPart = currentField.substring(colonIdx + 1);
                    boolean valQuotes = valPart.startsWith("\"");
                    String cleanVal = valQuotes ? valPart.substring(1) : valPart;

                    NpcOption<?, ?> matchedOpt = null;
                    // Option paths are compared case-insensitively against the unquoted key; the
                    // first match is used, or null when none matches.
                    for(NpcOption<?, ?> opt : NpcOption.values())
                    {
                        if(opt.getPath().equalsIgnoreCase(parsedKeyRaw))
                        {
                            matchedOpt = opt;
                            break;
                        }
                    }

                    List<String> suggestions = getOptionValueSuggestions(matchedOpt, parsedKeyRaw);

                    // With prefix "@a[nbt={" and field "pose:st", the value "standing" yields
                    // "@a[nbt={pose:standing}", closing the block.
                    String fullPrefix = prefix + currentField.substring(0, colonIdx + 1);
                    // When the user opened a quote, each suggested value is wrapped in quotes on
                    // both sides.
                    String prefixQuotes = valQuotes ? "\"" : "";

                    for(String s : suggestions)
                    {
                        // A value already in quotes is unwrapped when the user opened a quote.
                        if(valQuotes && s.length() > 1 && s.startsWith("\"") && s.endsWith("\""))
                            s = s.substring(1, s.length() - 1);
                        if(s.toLowerCase().startsWith(cleanVal.toLowerCase()))
                        {
                            builder.suggest(fullPrefix + prefixQuotes + s + prefixQuotes + "}");
                        }
                    }
                }
                else
                {
                    // No colon yet, so the field is a partial key; a leading quote is removed for
                    // matching and re-added around each suggestion.
                    boolean isQuoted = currentField.startsWith("\"");
                    String cleanField = isQuoted ? currentField.substring(1) : currentField;

                    java.util.Set<String> allOptions = new HashSet<>();
                    // Candidate keys are the edit option names except name and tags, plus the
                    // three keys that have fixed value suggestions.
                    for(EditCommand.EditOption opt : EditCommand.EditOptionRegistry.OPTIONS)
                    {
                        if(!opt.getName().equalsIgnoreCase("name") && !opt.getName().equalsIgnoreCase("tags"))
                            allOptions.add(opt.getName().toLowerCase());
                    }
                    allOptions.add("combat");
                    allOptions.add("hp");
                    allOptions.add("max_hp");

                    for(String key : allOptions)
                    {
                        // Keys already present in the block are skipped, so each key is offered at
                        // most once per block.
                        if(!existingNbtKeys.contains(key.toLowerCase()))
                        {
                            if(key.toLowerCase().startsWith(cleanField.toLowerCase()))
                            {
                                String prefixQuotes = isQuoted ? "\"" : "";
                                builder.suggest(prefix + prefixQuotes + key + prefixQuotes + ":");
                            }
                        }
                    }
                }
            }
            else
            {
                // Outside an NBT block the last comma and last equals sign decide whether a key or
                // a value is being typed.
                int comma = remaining.lastIndexOf(',');
                int equals = remaining.lastIndexOf('=');

                String afterBracketOrComma = remaining.substring(Math.max(intialBracket, comma) + 1).trim();

                // An equals sign before the last '[' or ',' (or none at all) means a new key is
                // being typed; for "@a[distance=..5,ta" this offers "@a[distance=..5,tag=".
                if(equals < Math.max(intialBracket, comma))
                {
                    for(String key : Set.of("nbt=", "tag=", "name=", "distance=", "limit="))
                    {
                        // This key match is case-sensitive, unlike the other prefix checks here.
                        if(key.startsWith(afterBracketOrComma))
                            builder.suggest(remaining.substring(0, Math.max(intialBracket, comma) + 1) + key);
                    }
                }
                else
                {
                    String keyPart = remaining.substring(Math.max(intialBracket, comma) + 1, equals).trim().toLowerCase();
                    // A leading '!' on the key is dropped so that "!tag" still matches the tag
                    // branch.
                    if(keyPart.startsWith("!"))
                        keyPart = keyPart.substring(1);
                    String valPart = remaining.substring(equals + 1);
                    boolean isInverted = valPart.startsWith("!");
                    String cleanValPart = isInverted ? valPart.substring(1) : valPart;
                    // The prefix keeps the text up to '=' and restores a '!' the user typed before
                    // the value.
                    String basePrefix = remaining.substring(0, equals + 1) + (isInverted ? "!" : "");

                    if(keyPart.equals("tag"))
                    {
                        // With an empty, non-inverted value the bare "!" is offered first so
                        // negation can be discovered.
                        if(cleanValPart.isEmpty() && !isInverted)
                            builder.suggest(remaining + "!");

                        java.util.Set<String> allTags = new HashSet<>();
                        // Tags are gathered from every NPC into a set, so each tag is suggested
                        // once even when several NPCs share it.
                        for(NPC npc : NpcManager.getList())
                        {
                            if(npc.getTags() != null)
                                allTags.addAll(npc.getTags());
                        }
                        for(String tag : allTags)
                        {
                            if(tag.toLowerCase().startsWith(cleanValPart.toLowerCase()))
                                builder.suggest(basePrefix + tag);
                        }
                    }
                    else if(keyPart.equals("name"))
                    {
                        if(cleanValPart.isEmpty() && !isInverted)
                            builder.suggest(remaining + "!");

                        for(NPC npc : NpcManager.getList())
                        {
                            // Names are compared in their plain-text form, without formatting.
                            String name = PlainTextComponentSerializer.plainText().serialize(npc.getName());
                            if(name.toLowerCase().startsWith(cleanValPart.toLowerCase()))
                                builder.suggest(basePrefix + name);
                        }
                    }
                }
            }
        }

        // Runs for every input: NPC plain-text names are matched against the whole remaining text,
        // so they appear mainly when nothing selector-like has been typed.
        for(NPC npc : NpcManager.getList())
        {
            String name = PlainTextComponentSerializer.plainText().serialize(npc.getName());
            if(name.toLowerCase().startsWith(remaining.toLowerCase()))
                builder.suggest(name);
        }

        // All suggestions were added synchronously, so the returned future is already complete.
        return builder.buildFuture();
    }

}
