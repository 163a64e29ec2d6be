// Part of the stand-in for the Minecraft server: Brigadier command dispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.SuggestionContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the command tree, parses input against it, runs the parsed commands and suggests what
 * may follow at a cursor.
 */
public class CommandDispatcher<S>
{
    private final RootCommandNode<S> root;

    public CommandDispatcher()
    {
        this.root = new RootCommandNode<>();
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command)
    {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot()
    {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException
    {
        return execute(parse(input, source));
    }

    /**
     * Runs a parsed command. Each redirect hands its modifier's sources to the next segment; a
     * fork runs the rest once for each source, and its failures don't stop the other runs.
     *
     * @return the command's result, or for a fork the number of runs that succeeded
     * @throws CommandSyntaxException when the input was not parsed to its end, reaches no command,
     *                                or a command or modifier fails outside a fork
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException
    {
        if(parse.getReader().canRead())
        {
            if(parse.getExceptions().size() == 1)
                throw parse.getExceptions().values().iterator().next();
            if(parse.getContext().getRange().isEmpty())
                throw BuiltInExceptions.UNKNOWN_COMMAND.createWithContext(parse.getReader());
            throw BuiltInExceptions.UNKNOWN_ARGUMENT.createWithContext(parse.getReader());
        }

        String command = parse.getReader().getString();
        List<CommandContext<S>> contexts = List.of(parse.getContext().build(command));
        int result = 0;
        int successfulForks = 0;
        boolean forked = false;
        boolean foundCommand = false;

        while(!contexts.isEmpty())
        {
            List<CommandContext<S>> next = new ArrayList<>();
            for(CommandContext<S> context : contexts)
            {
                CommandContext<S> child = context.getChild();
                if(child != null)
                {
                    forked |= context.isForked();
                    if(!child.hasNodes())
                        continue;
                    foundCommand = true;
                    RedirectModifier<S> modifier = context.getRedirectModifier();
                    if(modifier == null)
                    {
                        next.add(child.copyFor(context.getSource()));
                        continue;
                    }
                    try
                    {
                        for(S source : modifier.apply(context))
                            next.add(child.copyFor(source));
                    }
                    catch(CommandSyntaxException e)
                    {
                        if(!forked)
                            throw e;
                    }
                }
                else if(context.getCommand() != null)
                {
                    foundCommand = true;
                    try
                    {
                        result += context.getCommand().run(context);
                        successfulForks++;
                    }
                    catch(CommandSyntaxException e)
                    {
                        if(!forked)
                            throw e;
                    }
                }
            }
            contexts = next;
        }

        if(!foundCommand)
            throw BuiltInExceptions.UNKNOWN_COMMAND.createWithContext(parse.getReader());
        return forked ? successfulForks : result;
    }

    public ParseResults<S> parse(String command, S source)
    {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source)
    {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    /**
     * Tries each usable child of the node at the reader and follows every match as far as it
     * goes. The best result reads the whole input, else has no errors, else is the first one;
     * with no match, the result holds the error of each child.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar)
    {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();

        for(CommandNode<S> child : node.getRelevantNodes(originalReader))
        {
            if(!child.canUse(source))
                continue;

            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try
            {
                try
                {
                    child.parse(reader, context);
                }
                catch(RuntimeException e)
                {
                    throw BuiltInExceptions.PARSE_EXCEPTION.createWithContext(reader, e.getMessage());
                }
                if(reader.canRead() && reader.peek() != ' ')
                    throw BuiltInExceptions.EXPECTED_SEPARATOR.createWithContext(reader);
            }
            catch(CommandSyntaxException e)
            {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }

            context.withCommand(child.getCommand());
            CommandNode<S> redirect = child.getRedirect();
            // A redirect goes on after a single space; anything else needs a space and more text.
            if(reader.canRead(redirect == null ? 2 : 1))
            {
                reader.skip();
                if(redirect != null)
                {
                    CommandContextBuilder<S> childContext = new CommandContextBuilder<>(source, redirect, reader.getCursor());
                    ParseResults<S> parse = parseNodes(redirect, reader, childContext);
                    context.withChild(parse.getContext());
                    potentials.add(new ParseResults<>(context, parse.getReader(), parse.getExceptions()));
                }
                else
                    potentials.add(parseNodes(child, reader, context));
            }
            else
                potentials.add(new ParseResults<>(context, reader, Map.of()));
        }

        if(potentials.isEmpty())
            return new ParseResults<>(contextSoFar, originalReader, errors);

        potentials.sort(Comparator.comparing((ParseResults<S> p) -> p.getReader().canRead())
                .thenComparing(p -> !p.getExceptions().isEmpty()));
        return potentials.getFirst();
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse)
    {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    /**
     * Asks every usable child of the node before the cursor for suggestions and merges them.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor)
    {
        CommandContextBuilder<S> context = parse.getContext();
        SuggestionContext<S> nodeBeforeCursor = context.findSuggestionContext(cursor);
        int start = Math.min(nodeBeforeCursor.startPos(), cursor);

        String fullInput = parse.getReader().getString();
        String truncatedInput = fullInput.substring(0, cursor);
        String truncatedInputLowerCase = truncatedInput.toLowerCase(Locale.ROOT);
        CommandContext<S> built = context.build(truncatedInput);

        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for(CommandNode<S> node : nodeBeforeCursor.parent().getChildren())
        {
            if(!node.canUse(context.getSource()))
                continue;
            try
            {
                futures.add(node.listSuggestions(built, new SuggestionsBuilder(truncatedInput, truncatedInputLowerCase, start)));
            }
            catch(CommandSyntaxException e)
            {
                futures.add(Suggestions.empty());
            }
        }

        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(ignored ->
        {
            List<Suggestions> suggestions = new ArrayList<>();
            for(CompletableFuture<Suggestions> future : futures)
                suggestions.add(future.join());
            return Suggestions.merge(fullInput, suggestions);
        });
    }
}
