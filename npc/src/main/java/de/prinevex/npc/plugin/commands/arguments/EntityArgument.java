package de.prinevex.npc.plugin.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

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
 * Utility class for handling entity-related command arguments in the plugin.
 * <p>
 * This class provides wrappers for Minecraft's entity selector argument system across
 * different Minecraft versions. It enables commands to accept entity or player
 * selectors through standard Minecraft argument syntax like {@code @p}, {@code @a},
 * {@code @e}, or player names.
 * <p>
 * <b>Command Registration:</b>
 * <pre>{@code
 * Commands.literal("target")
 *     .then(Commands.argument("entity",
 *          EntityArgument.entity())
 *              .executes(ctx -> {
 *                  Entity entity = EntityArgument.getEntity(ctx, "entity");
 *                  return 1;
 *              }))
 *     .build();
 * }</pre>
 * <p>
 * This class is part of the NMS abstraction layer and automatically selects
 * the correct implementation based on the server version.
 *
 * @see com.mojang.brigadier.arguments.ArgumentType
 * @see com.mojang.brigadier.context.CommandContext
 */
@Mapping.WrapList({
        // The newer range uses the readable class name and the older one uses ArgumentEntity. Both
        // ranges must expose the same static factories and getters for the calls below to resolve.
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "net.minecraft.commands.arguments.EntityArgument"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.commands.arguments.ArgumentEntity")
})
public class EntityArgument
{
    /**
     * Creates an argument that accepts a single entity selector.
     * <p>
     * This argument accepts entity selectors like {@code @s}, {@code @p}, {@code @r},
     * or specific player/mob names. Use {@link #getEntity} to retrieve the selected entity.
     *
     * @return an ArgumentType for single entity selection
     */
    @Mapping.WrapList({
            // In the older range the four factories are "a" to "d" and the getters are "a", "b",
            // "e" and "f". Change both ranges together when renaming or adding a method.
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "entity"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
    })
    @NotNull
    public static ArgumentType<?> entity()
    {
        // The factories of this class receive no arguments, unlike the component and item
        // factories, which need the command build context.
        return Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Creates an argument that accepts multiple entity selectors.
     * <p>
     * This argument accepts entity selectors like {@code @a}, {@code @e},
     * {@code @p[distance=..10]}, or multiple player names separated by spaces.
     * Use {@link #getEntities} to retrieve the selected entities.
     *
     * @return an ArgumentType for multiple entity selection
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "entities"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "b")
    })
    @NotNull
    public static ArgumentType<?> entities()
    {
        return Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Creates an argument that accepts a single player selector.
     * <p>
     * This argument accepts player-specific selectors like {@code @s}, {@code @p},
     * {@code @r}, or player names. Use {@link #getPlayer} to retrieve the selected player.
     *
     * @return an ArgumentType for single player selection
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "player"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "c")
    })
    @NotNull
    public static ArgumentType<?> player()
    {
        return Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Creates an argument that accepts multiple player selectors.
     * <p>
     * This argument accepts selectors like {@code @a}, {@code @p[limit=..5]},
     * or multiple player names. Use {@link #getPlayers} to retrieve the selected players.
     *
     * @return an ArgumentType for multiple player selection
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "players"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "d")
    })
    @NotNull
    public static ArgumentType<?> players()
    {
        return Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Retrieves the selected entity from the command context.
     *
     * @param commandContext the command context containing the entity argument
     * @param name the name of the argument
     * @return the selected entity, or null if not found
     * @throws CommandSyntaxException if the entity cannot be resolved
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "getEntity"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
    })
    @Nullable
    public static Entity getEntity(@NotNull CommandContext<?> commandContext, @NotNull String name) throws CommandSyntaxException
    {
        // If the returned object cannot be wrapped as WrappedEntity, the result is null instead of
        // an exception.
        return Reflections.getInstance(WrappedEntity.class, new Object[]{Wrapper.invokeStaticWrappedMethod(commandContext, name)})
                .map(WrappedEntity::getBukkitPlayer).orElse(null);
    }

    /**
     * Retrieves all selected entities from the command context.
     *
     * @param commandContext the command context containing the entities argument
     * @param name the name of the argument
     * @return a list of the selected entities that could be resolved
     * @throws CommandSyntaxException if the entities cannot be resolved
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "getEntities"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "b")
    })
    @Nullable
    public static List<Entity> getEntities(@NotNull CommandContext<?> commandContext, @NotNull String name) throws CommandSyntaxException
    {
        // The raw list holds server-side objects, and each one is wrapped separately below.
        List<?> list = Wrapper.invokeStaticWrappedMethod(commandContext, name);
        // Entries that cannot be wrapped, or map to null, are dropped. The result can be shorter
        // than the selection or empty, but it never contains null. Stream.toList gives an
        // unmodifiable list, so callers must copy it before adding or removing.
        return list.stream()
                .map(o -> Reflections.getInstance(WrappedEntity.class, o).map(WrappedEntity::getBukkitPlayer).orElse(null))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Retrieves the selected player from the command context.
     *
     * @param commandContext the command context containing the player argument
     * @param name the name of the argument
     * @return the selected player, or null if not found or not a player
     * @throws CommandSyntaxException if the player cannot be resolved
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "getPlayer"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "e")
    })
    @Nullable
    public static Player getPlayer(@NotNull CommandContext<?> commandContext, @NotNull String name) throws CommandSyntaxException
    {
        // An object that cannot be wrapped as WrappedServerPlayer yields null here instead of an
        // exception.
        return Reflections.getInstance(WrappedServerPlayer.class, new Object[]{Wrapper.invokeStaticWrappedMethod(commandContext, name)})
                .map(WrappedEntity::getBukkitPlayer).orElse(null);
    }

    /**
     * Retrieves all selected players from the command context.
     *
     * @param commandContext the command context containing the players argument
     * @param name the name of the argument
     * @return a list of the selected players that could be resolved
     * @throws CommandSyntaxException if the players cannot be resolved
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "getPlayers"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "f")
    })
    @Nullable
    public static List<Player> getPlayers(@NotNull CommandContext<?> commandContext, @NotNull String name) throws CommandSyntaxException
    {
        List<?> nmsPlayers = Wrapper.invokeStaticWrappedMethod(commandContext, name);
        // The filtering matches getEntities: entries that cannot be wrapped as WrappedServerPlayer
        // are dropped, and the returned list is unmodifiable.
        return nmsPlayers.stream()
                .map(o -> Reflections.getInstance(WrappedServerPlayer.class, o).map(WrappedEntity::getBukkitPlayer).orElse(null))
                .filter(Objects::nonNull)
                .toList();
    }
}
