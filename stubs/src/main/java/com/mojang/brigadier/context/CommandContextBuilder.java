// Part of the stand-in for the Minecraft server: Brigadier context while the input is parsed.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S>
{
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private final S source;
    private final CommandNode<S> rootNode;
    private Command<S> command;
    private CommandContextBuilder<S> child;
    private StringRange range;
    private RedirectModifier<S> modifier;
    private boolean forks;

    /**
     * Brigadier's own builder also takes the dispatcher, and offers it through getDispatcher; this
     * stub neither takes nor keeps one.
     */
    public CommandContextBuilder(S source, CommandNode<S> rootNode, int start)
    {
        this.source = source;
        this.rootNode = rootNode;
        this.range = StringRange.at(start);
    }

    public S getSource()
    {
        return source;
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument)
    {
        arguments.put(name, argument);
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command)
    {
        this.command = command;
        return this;
    }

    /**
     * Records a matched node; its redirect modifier and fork flag become this segment's.
     */
    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange range)
    {
        nodes.add(new ParsedCommandNode<>(node, range));
        this.range = StringRange.encompassing(this.range, range);
        this.modifier = node.getRedirectModifier();
        this.forks = node.isFork();
        return this;
    }

    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child)
    {
        this.child = child;
        return this;
    }

    public CommandContextBuilder<S> getChild()
    {
        return child;
    }

    public List<ParsedCommandNode<S>> getNodes()
    {
        return nodes;
    }

    public StringRange getRange()
    {
        return range;
    }

    public CommandContextBuilder<S> copy()
    {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rootNode, range.getStart());
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        copy.child = child;
        copy.range = range;
        copy.modifier = modifier;
        copy.forks = forks;
        return copy;
    }

    public CommandContext<S> build(String input)
    {
        // Brigadier also passes the root node and the range to the built context; this stub passes
        // neither.
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, List.copyOf(nodes),
                child == null ? null : child.build(input), modifier, forks);
    }

    /**
     * Finds the node whose children may follow at the cursor: within the segment the cursor lies
     * in, the node before the one under the cursor, or the last node when the cursor is past it.
     */
    public SuggestionContext<S> findSuggestionContext(int cursor)
    {
        if(range.getStart() > cursor)
            throw new IllegalStateException("Can't find node before cursor");

        if(range.getEnd() < cursor)
        {
            if(child != null)
                return child.findSuggestionContext(cursor);
            if(!nodes.isEmpty())
            {
                ParsedCommandNode<S> last = nodes.getLast();
                return new SuggestionContext<>(last.getNode(), last.getRange().getEnd() + 1);
            }
            return new SuggestionContext<>(rootNode, range.getStart());
        }

        CommandNode<S> previous = rootNode;
        for(ParsedCommandNode<S> node : nodes)
        {
            if(node.getRange().getStart() <= cursor && cursor <= node.getRange().getEnd())
                return new SuggestionContext<>(previous, node.getRange().getStart());
            previous = node.getNode();
        }
        // Brigadier throws IllegalStateException here when previous is null, which happens when
        // the root is null and there are no nodes; this stub returns a context with a null parent
        // instead.
        return new SuggestionContext<>(previous, range.getStart());
    }
}
