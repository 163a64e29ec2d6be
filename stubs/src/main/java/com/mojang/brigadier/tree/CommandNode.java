// Part of the stand-in for the Minecraft server: Brigadier command tree node.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/**
 * A node of the command tree. The children are indexed by name in three maps: all of them, the
 * literals and the arguments; a child is removed by taking its name out of all three.
 */
public abstract class CommandNode<S>
{
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Map<String, LiteralCommandNode<S>> literals = new LinkedHashMap<>();
    private final Map<String, ArgumentCommandNode<S, ?>> arguments = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private final CommandNode<S> redirect;
    private final RedirectModifier<S> modifier;
    private final boolean forks;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement, CommandNode<S> redirect,
                          RedirectModifier<S> modifier, boolean forks)
    {
        this.command = command;
        this.requirement = requirement;
        this.redirect = redirect;
        this.modifier = modifier;
        this.forks = forks;
    }

    public Command<S> getCommand()
    {
        return command;
    }

    public Collection<CommandNode<S>> getChildren()
    {
        return children.values();
    }

    public CommandNode<S> getChild(String name)
    {
        return children.get(name);
    }

    public CommandNode<S> getRedirect()
    {
        return redirect;
    }

    public RedirectModifier<S> getRedirectModifier()
    {
        return modifier;
    }

    public boolean isFork()
    {
        return forks;
    }

    /**
     * A node whose requirement fails for the source is neither parsed nor suggested.
     */
    public boolean canUse(S source)
    {
        return requirement.test(source);
    }

    /**
     * Adds a child. A child with the name of an existing one is merged into it: its command
     * replaces the old one and its children are added to the old child.
     */
    public void addChild(CommandNode<S> node)
    {
        if(node instanceof RootCommandNode)
            throw new UnsupportedOperationException("Cannot add a RootCommandNode as a child to any other CommandNode");

        CommandNode<S> existing = children.get(node.getName());
        if(existing != null)
        {
            if(node.getCommand() != null)
                existing.command = node.getCommand();
            for(CommandNode<S> grandchild : node.getChildren())
                existing.addChild(grandchild);
            return;
        }

        children.put(node.getName(), node);
        if(node instanceof LiteralCommandNode<S> literal)
            literals.put(node.getName(), literal);
        else if(node instanceof ArgumentCommandNode<S, ?> argument)
            arguments.put(node.getName(), argument);
    }

    /**
     * The children that may match at the reader: the literal named by the next word if there is
     * one, else all arguments.
     */
    public Collection<? extends CommandNode<S>> getRelevantNodes(StringReader input)
    {
        if(!literals.isEmpty())
        {
            String remaining = input.getRemaining();
            int space = remaining.indexOf(' ');
            LiteralCommandNode<S> literal = literals.get(space < 0 ? remaining : remaining.substring(0, space));
            if(literal != null)
                return List.of(literal);
        }
        return arguments.values();
    }

    public abstract String getName();

    public abstract void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException;

    public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException;
}
