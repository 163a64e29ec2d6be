/*
 * Turns NPC selector text typed in a command into NPC objects and offers tab completions for it.
 * getNpc and getNpcs cut the raw argument text out of the Brigadier context and parse it with
 * NpcSelectorParser. They then bind the result to the source's location and to the NPC that
 * NpcContextRegistry holds for that source, and run the query; when the argument is absent they
 * fall back to that registered NPC. getSuggestions looks only at the text still being typed. It
 * proposes selector prefixes, bracket keys, values for tag and name, and keys and values inside an
 * nbt={...} block, followed by plain NPC names.
 */
package de.prinevex.npc.plugin.commands.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import de.prinevex.npc.api.manager.NpcManager;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.api.wrapper.objects.WrappedEntity;
import de.prinevex.npc.plugin.commands.EditCommand;
import de.prinevex.npc.plugin.commands.arguments.EntityArgument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pose;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The static methods resolve arguments without an instance; the single instance exists only to
 * serve as a Brigadier suggestion provider.
 */
public class NpcArgument implements SuggestionProvider<Object>
{
    public static final NpcArgument SUGGESTION_INSTANCE = new NpcArgument();

    /**
     * Raised by parseSelector when a single NPC is required but the parsed selector has no limit
     * or a limit above 1.
     */
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_NPC =
            new SimpleCommandExceptionType(() -> "Only a single NPC is allowed, but the provided selector allows more.");
    /**
     * Raised when no registered NPC can serve as the fallback, or when the selector query returns
     * an empty list.
     */
    public static final SimpleCommandExceptionType NO_NPCS_FOUND =
            new SimpleCommandExceptionType(() -> "No NPCs were found matching that selector.");

    private NpcArgument() {}

    /**
     * The reader wraps only the argument text, so its start cursor is 0; single turns on the
     * one-result check after parsing.
     */
    private static NpcSelector parseSelector(String input, boolean single, boolean hasExecuteAs) throws CommandSyntaxException
    {
        var reader = new StringReader(input);
        int startCursor = reader.getCursor();

        var parser = new NpcSelectorParser(reader, null, hasExecuteAs);
        var selector = parser.parse();

        if(single && (selector.maxResults() == null || selector.maxResults() > 1))
        {
            // Rewinds so the error context points at the start of the selector rather than where
            // the parser stopped.
            reader.setCursor(startCursor);
            throw ERROR_NOT_SINGLE_NPC.createWithContext(reader);
        }

        return selector;
    }

    public static ArgumentType<?> npc()
    {
        return EntityArgument.entity();
    }

    /**
     * Unchecked cast of the shared entities argument type to whatever T the caller needs.
     */
    public static <T> ArgumentType<T> npcs()
    {
        return (ArgumentType<T>) EntityArgument.entities();
    }

    public static NPC getNpc(CommandContext<Object> context, String name) throws CommandSyntaxException
    {
        try
        {
            var argument = getArgumentString(context, name);
            // No argument of this name was parsed, so the NPC registered for the source is used,
            // or NO_NPCS_FOUND is raised if there is none.
            if(argument == null)
                return NpcContextRegistry.getSelectedNpc(context.getSource()).orElseThrow(NO_NPCS_FOUND::create);

            // Distance filters and nearest sorting are measured from the location of the source's
            // entity, or from the source's own position when it has none (console, command block).
            var origin = getOrigin(context.getSource());
            // Tells the parser whether the source currently has an NPC registered in
            // NpcContextRegistry.
            boolean hasExecuteAs = NpcContextRegistry.getSelectedNpc(context.getSource()).isPresent();
            NpcSelector selector = parseSelector(argument, true, hasExecuteAs);
            NPC selfNpc = NpcContextRegistry.getSelectedNpc(context.getSource()).orElse(null);

            List<NPC> matches = selector.withContext(origin, selfNpc).findNpcs();
            if(matches.isEmpty()) throw NO_NPCS_FOUND.create();

            // parseSelector demanded maxResults of at most 1 and findNpcs uses it as the limit, so
            // this is the only match; a limit of 0 gives an empty list and ends in NO_NPCS_FOUND
            // above.
            return matches.getFirst();
        }
        catch(CommandSyntaxException e)
        {
            // The error is shown to the sender for npc execute input and still rethrown, so
            // Brigadier's own handling goes on.
            printIfExecute(context, e);
            throw e;
        }
    }

    /**
     * Same flow as getNpc without the single-result check; the fallback wraps the registered NPC
     * in a one-element list.
     */
    public static Collection<NPC> getNpcs(CommandContext<Object> context, String name) throws CommandSyntaxException
    {
        try
        {
            var argument = getArgumentString(context, name);
            if(argument == null)
                return NpcContextRegistry.getSelectedNpc(context.getSource()).map(List::of).orElseThrow(NO_NPCS_FOUND::create);

            var origin = getOrigin(context.getSource());
            boolean hasExecuteAs = NpcContextRegistry.getSelectedNpc(context.getSource()).isPresent();
            NpcSelector selector = parseSelector(argument, false, hasExecuteAs);
            NPC selfNpc = NpcContextRegistry.getSelectedNpc(context.getSource()).orElse(null);

            List<NPC> matches = selector.withContext(origin, selfNpc).findNpcs();
            if(matches.isEmpty()) throw NO_NPCS_FOUND.create();

            return matches;
        }
        catch(CommandSyntaxException e)
        {
            printIfExecute(context, e);
            throw e;
        }
    }

    private static Location getOrigin(Object source)
    {
        var stack = new WrappedCommandSourceStack(source);
        WrappedEntity<?> entity = stack.getEntity();
        // For an entity source the location comes from its Bukkit object through getBukkitPlayer;
        // otherwise the stack's own location is used.
        return entity != null ? entity.getBukkitPlayer().getLocation() : stack.getLocation();
    }

    private static void printIfExecute(CommandContext<Object> context, CommandSyntaxException e)
    {
        String input = context.getInput();
        // Matches on the raw input text, so any command line containing the words npc execute gets
        // the red chat message.
        if(input != null && input.contains("npc execute"))
        {
            CommandSender sender = new WrappedCommandSourceStack(context.getSource()).getBukkitSender();
            if(sender != null)
                sender.sendMessage(ChatColor.RED + e.getMessage());
        }
    }

    @Nullable
    private static String getArgumentString(@NotNull CommandContext<?> context, @NotNull String name)
    {
        String rawInput = context.getInput();
        // CommandContext keeps parsed arguments in a private field named arguments, read here by
        // reflection to reach each argument's range in the input.
        Map<String, ParsedArgument<Object, ?>> arguments = (Map<String, ParsedArgument<Object, ?>>) Reflections.getField(context, "arguments").get();
        ParsedArgument<?, ?> argument = arguments.get(name);
        if(argument == null)
            return null;

        // Returns the exact typed text; for input "npc edit @n[limit=1] x" with a range of 9 to 20
        // this yields "@n[limit=1]".
        return rawInput.substring(argument.getRange().getStart(), argument.getRange().getEnd());
    }

    /**
     * Builds value completions for an nbt key: booleans give true and false, enums give their
     * lowercased constants, and anything else falls through to choices chosen by key name.
     */
    private static List<String> getOptionValueSuggestions(NpcOption<?, ?> option, String keyName)
    {
        List<String> list = new ArrayList<>();
        if(option != null)
        {
            try
            {
                Class<?> type = null;
                try
                {
                    // Tries getValueClass first and getType second; if both fail, type stays null
                    // and only the key-name switch decides.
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
                    if(type == Boolean.class || type == boolean.class)
                        return List.of("true", "false");

                    if(type.isEnum())
                    {
                        for(Object enumConst : type.getEnumConstants())
                            list.add(enumConst.toString().toLowerCase());

                        return list;
                    }
                }
            }
            catch(Exception ignored)
            {
            }
        }

        // Reached for a missing option, an unknown type, or a type that is neither boolean nor
        // enum; pose and entity list Bukkit constants, and every other key gets true and false.
        switch(keyName.toLowerCase())
        {
            case "pose" ->
            {
                for(Pose pose : Pose.values())
                    list.add(pose.name().toLowerCase());
            }
            case "entity" ->
            {
                for(EntityType entityType : EntityType.values())
                    list.add(entityType.name().toLowerCase());
            }
            default ->
            {
                list.add("true");
                list.add("false");
            }
        }
        return list;
    }

    /**
     * Completes the selector argument from builder.getRemaining(), the text typed so far for it.
     * The bracket branch splits into nbt compounds, bracket keys, and tag or name values. Every
     * call ends by adding NPC names that match the whole remaining text.
     */
    @Override
    public CompletableFuture<Suggestions> getSuggestions(CommandContext<Object> context, SuggestionsBuilder builder)
    {
        boolean suggestSelf = false;
        List<ParsedCommandNode<Object>> nodes = context.getNodes();

        boolean hasExecuteAsAncestor = false;
        boolean immediateAfterExecuteAs = false;
        // Looks for an npc, execute, as run of nodes in order; if the as node is the last parsed
        // node, the argument being completed is the target of as itself.
        for(int i = 0; i < nodes.size(); i++)
        {
            if(nodes.get(i).getNode().getName().equalsIgnoreCase("execute") && i > 0 &&
                    nodes.get(i - 1).getNode().getName().equalsIgnoreCase("npc") && i + 1 < nodes.size() &&
                    nodes.get(i + 1).getNode().getName().equalsIgnoreCase("as"))
            {
                hasExecuteAsAncestor = true;
                if(i + 2 == nodes.size())
                    immediateAfterExecuteAs = true;
            }
        }

        // @s is offered only further along an execute-as command, not as the target right after
        // as.
        if(hasExecuteAsAncestor && !immediateAfterExecuteAs)
            suggestSelf = true;

        String remaining = builder.getRemaining();

        // Each prefix is offered when the typed text is a prefix of it, so "@" yields @a, @n and
        // @r, and "@n" yields only @n.
        if(remaining.isEmpty() || remaining.startsWith("@"))
        {
            if("@a".startsWith(remaining)) builder.suggest("@a", () -> "All loaded NPCs");
            if("@n".startsWith(remaining)) builder.suggest("@n", () -> "Nearest NPC");
            if("@r".startsWith(remaining)) builder.suggest("@r", () -> "Random NPC");

            if(suggestSelf)
            {
                if("@s".startsWith(remaining)) builder.suggest("@s", () -> "Current executing NPC");
            }
        }

        if(remaining.contains("["))
        {
            int lastOpenBracket = remaining.lastIndexOf('[');
            boolean insideNbt = false;
            int nbtOpenBraceIndex = -1;

            String subAfterBracket = remaining.substring(lastOpenBracket);
            int nbtMatchIdx = -1;
            // Searches for nbt= only after the last '[', so an earlier bracket group does not
            // count.
            int idx = subAfterBracket.toLowerCase().indexOf("nbt=");
            if(idx != -1) nbtMatchIdx = lastOpenBracket + idx;

            if(nbtMatchIdx != -1)
            {
                int braceCount = 0;
                // Counts braces from nbt= to the end; a positive count means a compound is still
                // open, and nbtOpenBraceIndex keeps its outermost '{'.
                for(int i = nbtMatchIdx; i < remaining.length(); i++)
                {
                    char c = remaining.charAt(i);
                    if(c == '{')
                    {
                        if(braceCount == 0) nbtOpenBraceIndex = i;
                        braceCount++;
                    }
                    else if(c == '}') braceCount--;
                }
                if(braceCount > 0 && nbtOpenBraceIndex != -1) insideNbt = true;
            }

            if(insideNbt)
            {
                String fullNbtContent = remaining.substring(nbtOpenBraceIndex + 1);
                int lastCommaInNbt = fullNbtContent.lastIndexOf(',');
                // For remaining "@a[nbt={pose:x,ent" the content is "pose:x,ent", the current
                // field is "ent", and the base prefix is "@a[nbt={pose:x,".
                String currentNbtField = (lastCommaInNbt == -1) ? fullNbtContent : fullNbtContent.substring(lastCommaInNbt + 1);
                currentNbtField = currentNbtField.trim();
                String nbtBasePrefix = remaining.substring(0, nbtOpenBraceIndex + 1);
                if(lastCommaInNbt != -1) nbtBasePrefix = remaining.substring(0, nbtOpenBraceIndex + 1 + lastCommaInNbt + 1);

                // Collect the top-level keys already present in the NBT compound
                Set<String> definedKeys = new HashSet<>();
                int topBraceCount = 0;
                StringBuilder currentKey = new StringBuilder();
                boolean readingKey = true;
                boolean inQuotes = false;

                // Quote characters not preceded by a backslash toggle quoting; nested braces and
                // brackets raise the depth, so only keys at depth 0 are collected.
                for(int i = 0; i < fullNbtContent.length(); i++)
                {
                    char c = fullNbtContent.charAt(i);
                    if(c == '"' && (i == 0 || fullNbtContent.charAt(i - 1) != '\\'))
                    {
                        inQuotes = !inQuotes;
                    }
                    else if(!inQuotes)
                    {
                        if(c == '{' || c == '[')
                            topBraceCount++;
                        else if(c == '}' || c == ']')
                        {
                            topBraceCount--;
                        }
                        else if(topBraceCount == 0)
                        {
                            if(c == ':')
                            {
                                definedKeys.add(currentKey.toString().trim().toLowerCase());
                                readingKey = false;
                            }
                            else if(c == ',')
                            {
                                currentKey = new StringBuilder();
                                readingKey = true;
                            }
                            else
                            {
                                if(readingKey) currentKey.append(c);
                            }
                        }
                    }
                }

                // A colon means the key is finished and a value is being typed; the key is
                // stripped of one surrounding quote on each side before lookup.
                if(currentNbtField.contains(":"))
                {
                    int colonIdx = currentNbtField.indexOf(':');
                    String keyStr = currentNbtField.substring(0, colonIdx).trim();
                    if(keyStr.endsWith("\""))
                        keyStr = keyStr.substring(0, keyStr.length() - 1);
                    if(keyStr.startsWith("\""))
                        keyStr = keyStr.substring(1);

                    String valPart = currentNbtField.substring(colonIdx + 1);
                    boolean valQuoted = valPart.startsWith("\"");
                    String cleanValTyped = valQuoted ? valPart.substring(1) : valPart;

                    NpcOption<?, ?> matchedOpt = null;
                    // Case-insensitive match on each option's path; with no match, null is passed
                    // and the key name alone chooses the values.
                    for(NpcOption<?, ?> opt : NpcOption.values())
                        if(opt.getPath().equalsIgnoreCase(keyStr))
                        {
                            matchedOpt = opt;
                            break;
                        }

                    List<String> values = getOptionValueSuggestions(matchedOpt, keyStr);
                    String keyPrefix = nbtBasePrefix + currentNbtField.substring(0, colonIdx + 1);
                    String valQuote = valQuoted ? "\"" : "";

                    for(String val : values)
                        if(val.toLowerCase().startsWith(cleanValTyped.toLowerCase()))
                            builder.suggest(keyPrefix + valQuote + val + valQuote + "}");
                }
                else
                {
                    boolean keyQuoted = currentNbtField.startsWith("\"");
                    String cleanKeyTyped = keyQuoted ? currentNbtField.substring(1) : currentNbtField;

                    Set<String> validEditOptions = new HashSet<>();
                    // name and tags are never offered as nbt keys; the other edit option names
                    // are, unless already defined at the top level.
                    for(EditCommand.EditOption opt : EditCommand.EditOptionRegistry.OPTIONS)
                        if(!opt.getName().equalsIgnoreCase("name") && !opt.getName().equalsIgnoreCase("tags")) validEditOptions.add(opt.getName().toLowerCase());

                    for(String optPath : validEditOptions)
                        if(!definedKeys.contains(optPath.toLowerCase()) && optPath.toLowerCase().startsWith(cleanKeyTyped.toLowerCase()))
                        {
                            String quote = keyQuoted ? "\"" : "";
                            builder.suggest(nbtBasePrefix + quote + optPath + quote + ":");
                        }
                }
            }
            else
            {
                // Outside a compound, the text after the last '[' or ',' is either a key being
                // typed or, when an '=' follows it, a value.
                int lastComma = remaining.lastIndexOf(',');
                int lastEqual = remaining.lastIndexOf('=');
                String paramContext = remaining.substring(Math.max(lastOpenBracket, lastComma) + 1).trim();

                if(lastEqual < Math.max(lastOpenBracket, lastComma))
                {
                    // For "@a[tag=foo,na", the last '=' at 6 lies before the comma at 10, so "na"
                    // is a key prefix and "@a[tag=foo,name=" is offered.
                    for(String key : Set.of("nbt=", "tag=", "name=", "distance=", "limit="))
                        if(key.startsWith(paramContext))
                            builder.suggest(remaining.substring(0, Math.max(lastOpenBracket, lastComma) + 1) + key);
                }
                else
                {
                    String keyContext = remaining.substring(Math.max(lastOpenBracket, lastComma) + 1, lastEqual).trim().toLowerCase();
                    // A leading '!' on the key is dropped so a negated key still matches tag or
                    // name.
                    if(keyContext.startsWith("!")) keyContext = keyContext.substring(1);

                    String valuePrefix = remaining.substring(lastEqual + 1);
                    boolean inverted = valuePrefix.startsWith("!");
                    String cleanValPrefix = inverted ? valuePrefix.substring(1) : valuePrefix;
                    // For "@a[name=!Bo", inverted is true, the clean prefix is "Bo", and
                    // suggestions start with "@a[name=!".
                    String basePrefix = remaining.substring(0, lastEqual + 1) + (inverted ? "!" : "");

                    if(keyContext.equals("tag"))
                    {
                        // On an empty value, the negation mark itself is offered as a completion.
                        if(cleanValPrefix.isEmpty() && !inverted)
                            builder.suggest(remaining + "!");

                        // A set gathers tags across all NPCs so each tag is suggested once.
                        Set<String> existingTags = new HashSet<>();
                        for(NPC npc : NpcManager.getList())
                            if(npc.getTags() != null)
                                existingTags.addAll(npc.getTags());

                        for(String tag : existingTags)
                            if(tag.toLowerCase().startsWith(cleanValPrefix.toLowerCase()))
                                builder.suggest(basePrefix + tag);
                    }
                    else if(keyContext.equals("name"))
                    {
                        if(cleanValPrefix.isEmpty() && !inverted)
                            builder.suggest(remaining + "!");

                        for(NPC npc : NpcManager.getList())
                        {
                            String name = npc.getName().toLegacyNoColor(false);
                            if(name.toLowerCase().startsWith(cleanValPrefix.toLowerCase()))
                                builder.suggest(basePrefix + name);
                        }
                    }
                }
            }
        }

        // Plain names are always added, so typing a bare name completes without any selector
        // syntax.
        for(NPC npc : NpcManager.getList())
        {
            String name = npc.getName().toLegacyNoColor(false);
            if(name.toLowerCase().startsWith(remaining.toLowerCase())) builder.suggest(name);
        }
        return builder.buildFuture();
    }
}
