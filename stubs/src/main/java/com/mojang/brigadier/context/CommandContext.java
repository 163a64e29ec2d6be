// Part of the stand-in for the Minecraft server: Brigadier context a command runs with.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;

import java.util.List;
import java.util.Map;

/**
 * The source, the input and the parsed arguments of one segment of a command. A segment that
 * redirects has the next segment as its child.
 */
public class CommandContext<S>
{
    private static final Map<Class<?>, Class<?>> PRIMITIVES = Map.of(boolean.class, Boolean.class, int.class, Integer.class,
            long.class, Long.class, float.class, Float.class, double.class, Double.class);

    private final S source;
    private final String input;
    private final Command<S> command;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final List<ParsedCommandNode<S>> nodes;
    private final CommandContext<S> child;
    private final RedirectModifier<S> modifier;
    private final boolean forks;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command,
                          List<ParsedCommandNode<S>> nodes, CommandContext<S> child, RedirectModifier<S> modifier, boolean forks)
    {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.nodes = nodes;
        this.child = child;
        this.modifier = modifier;
        this.forks = forks;
    }

    /**
     * The same context with another source.
     */
    public CommandContext<S> copyFor(S source)
    {
        if(this.source == source)
            return this;
        return new CommandContext<>(source, input, arguments, command, nodes, child, modifier, forks);
    }

    public CommandContext<S> getChild()
    {
        return child;
    }

    public Command<S> getCommand()
    {
        return command;
    }

    public S getSource()
    {
        return source;
    }

    /**
     * The value parsed for the named argument of this segment.
     *
     * @throws IllegalArgumentException when there is no such argument or its value is of another type
     */
    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz)
    {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if(argument == null)
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");

        Object result = argument.getResult();
        if(PRIMITIVES.getOrDefault(clazz, clazz).isInstance(result))
            return (V) result;
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName()
                + ", not " + clazz);
    }

    public RedirectModifier<S> getRedirectModifier()
    {
        return modifier;
    }

    public String getInput()
    {
        return input;
    }

    public List<ParsedCommandNode<S>> getNodes()
    {
        return nodes;
    }

    public boolean hasNodes()
    {
        return !nodes.isEmpty();
    }

    public boolean isForked()
    {
        return forks;
    }
}
