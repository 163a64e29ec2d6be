package de.prinevex.npc.plugin.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.objects.WrappedEntity;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;

import java.util.List;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps the NMS entity argument for player selectors and resolves the parsed targets
 * either to a single {@link Player} or to a list of them.
 *
 * <p>The underlying NMS {@code EntityArgument} is encapsulated here, so command classes never need
 * to wrap nor import NMS themselves.
 */
@Mapping.WrapList({
        // Each version range maps to its own class path. Supporting another version means adding a
        // range here and a matching one on every method below.
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "net.minecraft.commands.arguments.EntityArgument"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.commands.arguments.ArgumentEntity")
})
public class PlayerArgument
{
    /**
     * @return an argument type parsing a single player selector and resolving to a {@link Player}
     */
    @Mapping.WrapList({
            // These ranges must line up with the class ranges above, so each version resolves a
            // method on the class it mapped to.
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "player"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "c")
    })
    public static @NotNull ArgumentType<?> player()
    {
        // The mapped method's result is cast here, so it must return a Brigadier argument type.
        return (ArgumentType<?>) Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * @return an argument type parsing a multiple-player selector and resolving to a list of {@link Player}s
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "players"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "d")
    })
    public static @NotNull ArgumentType<?> players()
    {
        return (ArgumentType<?>) Wrapper.invokeStaticWrappedMethod();
    }

    /**
     * Resolves a single {@link Player} from a parsed selector argument.
     *
     * @param context the command context
     * @param name    the argument name
     * @return the resolved {@link Player}, or {@code null} if it could not be resolved
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "getPlayer"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "e")
    })
    public static @Nullable Player getPlayer(@NotNull CommandContext<?> context, @NotNull String name)
    {
        // If the result cannot be wrapped or converted, this returns null rather than throwing.
        return Reflections.getInstance(WrappedServerPlayer.class,
                        new Object[]{Wrapper.invokeStaticWrappedMethod(context, name)})
                .map(WrappedEntity::getBukkitPlayer)
                .orElse(null);
    }

    /**
     * Resolves a list of {@link Player}s from a parsed selector argument.
     *
     * @param context the command context
     * @param name    the argument name
     * @return the resolved {@link Player}s
     */
    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "getPlayers"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "f")
    })
    public static @Nullable List<Player> getPlayers(@NotNull CommandContext<?> context, @NotNull String name)
    {
        // Elements are server-side player objects of no static type, and each one is wrapped
        // separately below.
        List<?> players = Wrapper.invokeStaticWrappedMethod(context, name);
        // Entries that fail to wrap are dropped, so the list can be shorter than the selector's
        // matches. Stream.toList makes the list unmodifiable.
        return players.stream()
                .map(entityPlayer -> Reflections.getInstance(WrappedServerPlayer.class, entityPlayer)
                        .map(WrappedEntity::getBukkitPlayer)
                        .orElse(null))
                .filter(Objects::nonNull)
                .toList();
    }
}
