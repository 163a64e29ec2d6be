package de.prinevex.npc.plugin.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.objects.WrappedEntity;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;

import java.util.List;
import java.util.Objects;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper for {@code EntityArgument} (or {@code ArgumentEntity} in older
 * versions). Provides access to argument types and retrieval methods for parsing
 * Minecraft entity selectors from commands.
 */
@Mapping.WrapList(
    {
        // Only these two version ranges are mapped. A server version outside both has no class
        // path here.
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "net.minecraft.commands.arguments.EntityArgument"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.commands.arguments.ArgumentEntity")
    })
public class EntityArgument
{

    /**
     * Retrieves the no-parameter argument type for a single entity ({@code EntityArgument#entity}).
     *
     * @return An {@link ArgumentType}
     */
    @Mapping.WrapList(
        {
            // In the older range the four argument types map to a, b, c and d, in the order
            // entity, entities, player, players. Each letter must stay paired with its own method.
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "entity"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
        })
    public static @NotNull ArgumentType<?> entity()
    {
        // The argument type needs no build context, so nothing is passed.
        return (ArgumentType<?>) Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Retrieves the no-parameter argument type for multiple entities ({@code EntityArgument#entities}).
     *
     * @return An {@link ArgumentType}
     */
    @Mapping.WrapList(
        {
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "entities"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "b")
        })
    public static @NotNull ArgumentType<?> entities()
    {
        return (ArgumentType<?>) Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Retrieves the no-parameter argument type for a single player ({@code EntityArgument#player}).
     *
     * @return An {@link ArgumentType}
     */
    @Mapping.WrapList(
        {
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "player"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "c")
        })
    public static @NotNull ArgumentType<?> player()
    {
        return (ArgumentType<?>) Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Retrieves the no-parameter argument type for multiple players ({@code EntityArgument#players}).
     *
     * @return An {@link ArgumentType}
     */
    @Mapping.WrapList(
        {
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "players"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "d")
        })
    public static @NotNull ArgumentType<?> players()
    {
        return (ArgumentType<?>) Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Retrieves a single entity from the context using {@code EntityArgument#getEntity} and
     * wraps it in the Bukkit API {@link Entity}.
     *
     * @param commandContext The command context containing the argument.
     * @param name           The identifier string used when building the command.
     * @return A Bukkit Entity instance corresponding to the resolved entity.
     * @throws CommandSyntaxException If the entity was not found or an error occurred.
     */
    @Mapping.WrapList(
        {
            // In the older range this shares "a" with entity(); the parameter list separates them.
            // getEntities, getPlayer and getPlayers use b, e and f.
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getEntity"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
        })
    public static @Nullable Entity getEntity(@NotNull final CommandContext<?> commandContext, @NotNull final String name)
        throws CommandSyntaxException
    {

        // Arguments go in the mapped method's order: context first, then the argument name.
        final Object handle = Wrapper.invokeStaticWrappedMethod(commandContext, name);

        // A null handle becomes a command syntax error, so callers see a normal command failure
        // instead of a null.
        if(handle == null)
            throw new SimpleCommandExceptionType(new LiteralMessage("No entity was found")).create();

        // If the handle cannot be wrapped as a WrappedEntity, null is returned rather than an
        // exception. This is why the result is @Nullable despite the check above.
        return Reflections.getInstance(WrappedEntity.class, handle)
            .map(WrappedEntity::getBukkitPlayer)
            .orElse(null);
    }

    /**
     * Retrieves multiple entities from the context using {@code EntityArgument#getEntities}
     * and wraps them in the Bukkit API {@link Entity}.
     *
     * @param commandContext The command context containing the argument.
     * @param name           The identifier string used when building the command.
     * @return A list of Bukkit Entity instances.
     * @throws CommandSyntaxException If no entities were found.
     */
    @Mapping.WrapList(
        {
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getEntities"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "b")
        })
    public static @Nullable List<Entity> getEntities(@NotNull final CommandContext<?> commandContext, @NotNull final String name)
        throws CommandSyntaxException
    {

        // The elements are server objects, so the list stays untyped until each one is wrapped
        // below.
        final List<?> handle = (List<?>) Wrapper.invokeStaticWrappedMethod(commandContext, name);

        // An empty list is not null. It passes this check and yields an empty result without an
        // error.
        if(handle == null)
            throw new SimpleCommandExceptionType(new LiteralMessage("No entity was found")).create();

        // Elements that cannot be wrapped, or whose Bukkit entity is null, are dropped, so the
        // result can be shorter than the match. For example, 3 handles with one unwrappable give a
        // list of 2. Stream.toList() returns an unmodifiable list.
        return handle.stream()
            .map(entity -> Reflections.getInstance(WrappedEntity.class, entity)
                .map(WrappedEntity::getBukkitPlayer)
                .orElse(null))
            .filter(Objects::nonNull)
            .toList();
    }

    /**
     * Retrieves a single player from the context using {@code EntityArgument#getPlayer} and
     * wraps it in the Bukkit API {@link Player}.
     *
     * @param commandContext The command context containing the argument.
     * @param name           The identifier string used when building the command.
     * @return A Bukkit Player instance corresponding to the resolved player.
     * @throws CommandSyntaxException If no player was found.
     */
    @Mapping.WrapList(
        {
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getPlayer"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "e")
        })
    public static @Nullable Player getPlayer(@NotNull final CommandContext<?> commandContext, @NotNull final String name)
        throws CommandSyntaxException
    {

        final Object handle = Wrapper.invokeStaticWrappedMethod(commandContext, name);

        if(handle == null)
            throw new SimpleCommandExceptionType(new LiteralMessage("No entity was found")).create();

        // The handle is wrapped as WrappedServerPlayer, but getBukkitPlayer is referenced through
        // WrappedEntity. This compiles only while WrappedServerPlayer stays a subtype of
        // WrappedEntity.
        return Reflections.getInstance(WrappedServerPlayer.class, handle)
            .map(WrappedEntity::getBukkitPlayer)
            .orElse(null);
    }

    /**
     * Retrieves multiple players from the context using {@code EntityArgument#getPlayers}
     * and wraps them in the Bukkit API {@link Player}.
     *
     * @param commandContext The command context containing the argument.
     * @param name           The identifier string used when building the command.
     * @return A list of Bukkit Player instances.
     * @throws CommandSyntaxException If no players were found.
     */
    @Mapping.WrapList(
        {
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getPlayers"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "f")
        })
    public static @Nullable List<Player> getPlayers(@NotNull final CommandContext<?> commandContext, @NotNull final String name)
        throws CommandSyntaxException
    {

        final List<?> handle = (List<?>) Wrapper.invokeStaticWrappedMethod(commandContext, name);

        if(handle == null)
            throw new SimpleCommandExceptionType(new LiteralMessage("No entity was found")).create();

        // Same filtering as getEntities, but each element must wrap as a WrappedServerPlayer. Any
        // other element is dropped.
        return handle.stream()
            .map(entity -> Reflections.getInstance(WrappedServerPlayer.class, entity)
                .map(WrappedEntity::getBukkitPlayer)
                .orElse(null))
            .filter(Objects::nonNull)
            .toList();
    }
}
