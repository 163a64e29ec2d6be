/*
 * Builds the Brigadier tree for the player-only "path" sub-command, whose branches forward to the
 * per-player PathManager to add, remove, list and clear points, record, visualize, test, edit and
 * delete saved paths, and create new ones. Creation is typed as a name, then a preset literal
 * (default, natural, global or gui), then any number of "--option value" pairs; each pair
 * redirects back to its preset node, so options can be chained in any order. Redirect modifiers
 * and the final executor write the parsed values into a PathBuilderState that PathContextRegistry
 * keys by command source, so every hop of one command edits the same object. The executors then
 * turn that state into a pathfinder factory and either start creation or open NavOptionsGUI to
 * confirm it, and afterwards remove the state from the registry.
 */
package de.prinevex.npc.plugin.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.SingleRedirectModifier;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder;
import de.prinevex.npc.api.pathfinding.movement.MovementMode;
import de.prinevex.npc.api.pathfinding.movement.NavOptions;
import de.prinevex.npc.api.pathfinding.util.PathRenderer;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.api.wrapper.objects.WrappedVec2F;
import de.prinevex.npc.api.wrapper.objects.WrappedVec3D;
import de.prinevex.npc.plugin.commands.arguments.RotationArgument;
import de.prinevex.npc.plugin.commands.arguments.Vec3Argument;
import de.prinevex.npc.plugin.commands.selector.NpcArgument;
import de.prinevex.npc.plugin.gui.NavOptionsGUI;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.manager.PathManager;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code PathCommand} class provides a Brigadier-based sub-command for
 * creating, visualizing, recording, testing, and modifying NPC pathways,
 * supporting A* and BoundingBox pathfinding with many navigation options.
 */
public class PathCommand
{
    /**
     * A redirect modifier for the GUI creation chain that updates the path builder state.
     */
    private static final SingleRedirectModifier<Object> PATH_REDIRECT_MODIFIER = ctx -> {
        // Runs each time an option under the "gui" node loops back. getState returns the state
        // already stored for this source, or a new one, so every hop of one command adds to the
        // same object. Reading "name" throws IllegalArgumentException in a context segment that
        // lacks that argument, and ignoring it keeps the name stored by an earlier hop.
        PathBuilderState state = PathContextRegistry.getState(ctx.getSource());
        try
        {
            state.name = StringArgumentType.getString(ctx, "name");
        } catch (IllegalArgumentException ignored)
        {
        }
        // Applies the option parsed in the segment being left. Returning the same source keeps the
        // next segment mapped to the same registry entry.
        applyContextOptions(ctx, state);
        return ctx.getSource();
    };

    /**
     * A redirect modifier for the 'default' pathfinding preset.
     */
    private static final SingleRedirectModifier<Object> DEFAULT_MODIFIER = ctx -> {
        // The guard lets the preset seed the options only on the first hop. On later hops it is
        // skipped, so a value set earlier, such as "--can_climb false", is not reset by a fresh
        // NavOptions.defaults().
        PathBuilderState state = PathContextRegistry.getState(ctx.getSource());
        if (!state.isPresetSet)
        {
            state.options = NavOptions.defaults();
            state.isPresetSet = true;
        }

        try
        {
            state.name = StringArgumentType.getString(ctx, "name");
        } catch (IllegalArgumentException ignored)
        {
        }
        applyContextOptions(ctx, state);
        return ctx.getSource();
    };

    /**
     * A redirect modifier for the 'natural' pathfinding preset.
     */
    private static final SingleRedirectModifier<Object> NATURAL_MODIFIER = ctx -> {
        // Works like the default modifier, except that the first hop seeds the state with
        // NavOptions.natural().
        PathBuilderState state = PathContextRegistry.getState(ctx.getSource());
        if (!state.isPresetSet)
        {
            state.options = NavOptions.natural();
            state.isPresetSet = true;
        }

        try
        {
            state.name = StringArgumentType.getString(ctx, "name");
        } catch (IllegalArgumentException ignored)
        {
        }
        applyContextOptions(ctx, state);
        return ctx.getSource();
    };

    /**
     * A redirect modifier for the 'global' pathfinding preset.
     */
    private static final SingleRedirectModifier<Object> GLOBAL_MODIFIER = ctx -> {
        // Seeds the same NavOptions.natural() as the natural preset. What sets global apart is the
        // factory choice in executeCreatePreset, which takes the configured factory when no
        // --pathfinder was given.
        PathBuilderState state = PathContextRegistry.getState(ctx.getSource());
        if (!state.isPresetSet)
        {
            state.options = NavOptions.natural();
            state.isPresetSet = true;
        }

        try
        {
            state.name = StringArgumentType.getString(ctx, "name");
        } catch (IllegalArgumentException ignored)
        {
        }
        applyContextOptions(ctx, state);
        return ctx.getSource();
    };

    /**
     * Constructs the Brigadier builder for the "/npc path" sub-command.
     * This includes point manipulation, path management, and visualization options.
     *
     * @return The Brigadier argument builder.
     */
    //@formatter:off
    public static ArgumentBuilder<Object, ?> pathCommand()
    {
        // The requires check hides the whole node from senders that are not players. This is what
        // lets every executor and suggestion provider below cast the Bukkit sender to Player
        // without checking.
        return
                LiteralArgumentBuilder.literal("path")
                        .requires(o -> (new WrappedCommandSourceStack(o).getBukkitSender() instanceof Player))
                        .then(LiteralArgumentBuilder.literal("point")
                                .then(LiteralArgumentBuilder.literal("add")
                                        .then(RequiredArgumentBuilder.argument("index", IntegerArgumentType.integer(0))
                                                .suggests(PathCommand::pathPointIndexSuggestions)
                                                .then(RequiredArgumentBuilder.argument("snap-to-grid", BoolArgumentType.bool())
                                                        .executes(ctx -> {
                                                            // Handles "point add <index> <snap-to-grid>" at the
                                                            // player's current position. The index is at least 0
                                                            // by its argument type, and any upper bound is left
                                                            // to PathManager.
                                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                                            int index = IntegerArgumentType.getInteger(ctx, "index");
                                                            boolean snapToGrid = BoolArgumentType.getBool(ctx, "snap-to-grid");

                                                            addPoint(player, index, player.getLocation(), snapToGrid);

                                                            return 1;
                                                        })
                                                )
                                                .executes(ctx -> {
                                                    // Index given but no snap flag, so the point at the
                                                    // player's position is added without grid snapping.
                                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                                    int index = IntegerArgumentType.getInteger(ctx, "index");

                                                    addPoint(player, index, player.getLocation(), false);

                                                    return 1;
                                                })
                                        )
                                        .then(RequiredArgumentBuilder.argument("snap-to-grid", BoolArgumentType.bool())
                                                .executes(ctx -> {
                                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                                    boolean snapToGrid = BoolArgumentType.getBool(ctx, "snap-to-grid");

                                                    // With no index, -1 is passed. Per addPoint's
                                                    // contract -1 means append, and it also selects the
                                                    // confirmation message that names no index.
                                                    addPoint(player, -1, player.getLocation(), snapToGrid);

                                                    return 1;
                                                })
                                        )
                                        .executes(ctx -> {
                                            // The bare "point add" form: append the player's
                                            // current location without snapping.
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                            addPoint(player, -1, player.getLocation(), false);

                                            return 1;
                                        })
                                        .then(RequiredArgumentBuilder.argument("location", Vec3Argument.vec3())
                                                .then(RequiredArgumentBuilder.argument("rotation", RotationArgument.rotation())
                                                        .then(RequiredArgumentBuilder.argument("index", IntegerArgumentType.integer(0))
                                                                .suggests(PathCommand::pathPointIndexSuggestions)
                                                                .then(RequiredArgumentBuilder.argument("snap-to-grid", BoolArgumentType.bool())
                                                                        .executes(ctx -> {
                                                                            // Explicit-location form. The Vec3 and rotation
                                                                            // arguments carry no world, so the Location is built
                                                                            // in the player's current world. The rotation is
                                                                            // resolved against the source stack before its yaw
                                                                            // and pitch are read.
                                                                            WrappedCommandSourceStack sourceStack = new WrappedCommandSourceStack(ctx.getSource());
                                                                            Player player = (Player) sourceStack.getBukkitSender();

                                                                            WrappedVec3D wrappedVec3D = Vec3Argument.getVec3(ctx, "location");
                                                                            WrappedVec2F wrappedVec2F = RotationArgument.getRotation(ctx, "rotation").getRotation(sourceStack);

                                                                            int index = IntegerArgumentType.getInteger(ctx, "index");
                                                                            boolean snapToGrid = BoolArgumentType.getBool(ctx, "snap-to-grid");

                                                                            // Location takes yaw before pitch, which is the
                                                                            // order the rotation getters are used in.
                                                                            Location location = new Location(player.getWorld(), wrappedVec3D.getX(), wrappedVec3D.getY(), wrappedVec3D.getZ(), wrappedVec2F.getYaw(), wrappedVec2F.getPitch());

                                                                            addPoint(player, index, location, snapToGrid);

                                                                            return 1;
                                                                        })
                                                                )
                                                                .executes(ctx -> {
                                                                    // Same as the branch above, but without a snap flag,
                                                                    // so snapping is off.
                                                                    WrappedCommandSourceStack sourceStack = new WrappedCommandSourceStack(ctx.getSource());
                                                                    Player player = (Player) sourceStack.getBukkitSender();

                                                                    WrappedVec3D wrappedVec3D = Vec3Argument.getVec3(ctx, "location");
                                                                    WrappedVec2F wrappedVec2F = RotationArgument.getRotation(ctx, "rotation").getRotation(sourceStack);

                                                                    int index = IntegerArgumentType.getInteger(ctx, "index");

                                                                    Location location = new Location(player.getWorld(), wrappedVec3D.getX(), wrappedVec3D.getY(), wrappedVec3D.getZ(), wrappedVec2F.getYaw(), wrappedVec2F.getPitch());

                                                                    addPoint(player, index, location, false);

                                                                    return 1;
                                                                })
                                                        )
                                                        .then(RequiredArgumentBuilder.argument("snap-to-grid", BoolArgumentType.bool())
                                                                .executes(ctx -> {
                                                                    WrappedCommandSourceStack sourceStack = new WrappedCommandSourceStack(ctx.getSource());
                                                                    Player player = (Player) sourceStack.getBukkitSender();

                                                                    boolean snapToGrid = BoolArgumentType.getBool(ctx, "snap-to-grid");

                                                                    WrappedVec3D wrappedVec3D = Vec3Argument.getVec3(ctx, "location");
                                                                    WrappedVec2F wrappedVec2F = RotationArgument.getRotation(ctx, "rotation").getRotation(sourceStack);

                                                                    Location location = new Location(player.getWorld(), wrappedVec3D.getX(), wrappedVec3D.getY(), wrappedVec3D.getZ(), wrappedVec2F.getYaw(), wrappedVec2F.getPitch());

                                                                    // An explicit location with no index, so -1 requests
                                                                    // an append.
                                                                    addPoint(player, -1, location, snapToGrid);

                                                                    return 1;
                                                                })
                                                        )
                                                        .executes(ctx -> {
                                                            // Location and rotation only: the point is appended
                                                            // and not snapped.
                                                            WrappedCommandSourceStack sourceStack = new WrappedCommandSourceStack(ctx.getSource());
                                                            Player player = (Player) sourceStack.getBukkitSender();

                                                            WrappedVec3D wrappedVec3D = Vec3Argument.getVec3(ctx, "location");
                                                            WrappedVec2F wrappedVec2F = RotationArgument.getRotation(ctx, "rotation").getRotation(sourceStack);

                                                            Location location = new Location(player.getWorld(), wrappedVec3D.getX(), wrappedVec3D.getY(), wrappedVec3D.getZ(), wrappedVec2F.getYaw(), wrappedVec2F.getPitch());

                                                            addPoint(player, -1, location, false);

                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                                .then(LiteralArgumentBuilder.literal("remove")
                                        .then(RequiredArgumentBuilder.argument("index", IntegerArgumentType.integer(0))
                                                .suggests(PathCommand::pathPointIndexSuggestions)
                                                .executes(ctx -> {
                                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                                    PathManager pathManager = PathManager.getInstance(player);

                                                    int index = IntegerArgumentType.getInteger(ctx, "index");

                                                    // removePathPoint reports whether an entry was
                                                    // removed. Both messages echo the requested index so
                                                    // the player sees which one was targeted.
                                                    if (pathManager.removePathPoint(index))
                                                        LocalizedMessage.sendMessage(player, "command.path.point.remove.success.index", true, index);
                                                    else
                                                        LocalizedMessage.sendMessage(player, "command.path.point.remove.fail.index", true, index);

                                                    return 1;
                                                })
                                        )
                                        .then(RequiredArgumentBuilder.argument("location", Vec3Argument.vec3())
                                                .suggests((context, builder) -> {
                                                    // Builds suggestions for removal by location from
                                                    // the player's stored points, and offers nothing
                                                    // when there are none.
                                                    Player player = (Player) new WrappedCommandSourceStack(context.getSource()).getBukkitSender();

                                                    PathManager pathManager = PathManager.getInstance(player);
                                                    // Prüfen, ob Punkte vorhanden sind
                                                    if (pathManager == null || pathManager.getPathPoints().isEmpty())
                                                        return builder.buildFuture();

                                                    // Each point becomes "x y z" with two decimals under
                                                    // Locale.ROOT, so the separator is a dot whatever
                                                    // the server locale. For example, a point at 10.5,
                                                    // 64, -3.25 yields "10.50 64.00 -3.25". It is
                                                    // offered only if it starts with the lower-cased
                                                    // text typed so far, and its world name is shown as
                                                    // the tooltip.
                                                    for (Location loc : pathManager.getPathPoints())
                                                    {
                                                        // Suggestion Format: Nur Koordinaten
                                                        String suggestion = String.format(Locale.ROOT, "%.2f %.2f %.2f", loc.getX(), loc.getY(), loc.getZ());

                                                        // Tooltip (Hover Text): Weltname anzeigen
                                                        // Nutzt Brigadier LiteralMessage (Standard)

                                                        if (suggestion.toLowerCase().startsWith(builder.getRemainingLowerCase()))
                                                            builder.suggest(suggestion, new LiteralMessage("World: " + loc.getWorld().getName()));
                                                    }

                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> {
                                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                                    PathManager pathManager = PathManager.getInstance(player);

                                                    WrappedVec3D location = Vec3Argument.getVec3(ctx, "location");

                                                    // The typed coordinates become a Location in the
                                                    // player's current world with no yaw or pitch.
                                                    // Whether that matches a stored point is decided by
                                                    // PathManager.
                                                    if (pathManager.removePathPoint(new Location(player.getWorld(), location.getX(), location.getY(), location.getZ())))
                                                        LocalizedMessage.sendMessage(player, "command.path.point.remove.success.loc", true);
                                                    else
                                                        LocalizedMessage.sendMessage(player, "command.path.point.remove.fail.loc", true);

                                                    return 1;
                                                })
                                        )
                                        .executes(ctx -> {
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                            PathManager pathManager = PathManager.getInstance(player);

                                            // With no argument the last point is targeted. On an
                                            // empty list the index is -1, and the message still
                                            // depends only on what removePathPoint returns for it.
                                            int index = pathManager.getPathPoints().size() - 1;

                                            if (pathManager.removePathPoint(index))
                                                LocalizedMessage.sendMessage(player, "command.path.point.remove.success.index", true, index);
                                            else
                                                LocalizedMessage.sendMessage(player, "command.path.point.remove.fail.index", true, index);

                                            return 1;
                                        })
                                )
                                .then(LiteralArgumentBuilder.literal("list")
                                        .then(RequiredArgumentBuilder.argument("page", IntegerArgumentType.integer(1))
                                                .executes(ctx -> {
                                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                                    PathManager pathManager = PathManager.getInstance(player);

                                                    // The page is at least 1 by its argument type.
                                                    // showPointsList clamps a page past the end to the
                                                    // last page.
                                                    showPointsList(player, pathManager.getPathPoints(), IntegerArgumentType.getInteger(ctx, "page"));

                                                    return 1;
                                                })
                                        )
                                        .executes(ctx -> {
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                            PathManager pathManager = PathManager.getInstance(player);
                                            showPointsList(player, pathManager.getPathPoints(), 1);

                                            return 1;
                                        })
                                )
                                .then(LiteralArgumentBuilder.literal("clear")
                                        .executes(ctx -> {
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                            PathManager pathManager = PathManager.getInstance(player);
                                            // Clearing sends the same confirmation whether or not
                                            // any points existed.
                                            pathManager.clearPathPoints();
                                            LocalizedMessage.sendMessage(player, "command.path.point.clear", true);

                                            return 1;
                                        })
                                )
                        )
                        .then(LiteralArgumentBuilder.literal("create")
                                // Einstieg: /npc path create ...
                                .then(buildCreateNode())
                        )
                        .then(LiteralArgumentBuilder.literal("cancel")
                                .then(RequiredArgumentBuilder.argument("name", StringArgumentType.word())
                                        .executes(ctx -> {
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                            PathManager pathManager = PathManager.getInstance(player);

                                            String name = StringArgumentType.getString(ctx, "name");
                                            // The named form passes the typed name. The bare form
                                            // below passes null, which leaves it to PathManager to
                                            // decide what is cancelled.
                                            if (pathManager.cancel(name))
                                                LocalizedMessage.sendMessage(player, "command.path.cancel.success", true);
                                            else
                                                LocalizedMessage.sendMessage(player, "command.path.cancel.fail", true);

                                            return 1;
                                        })
                                )
                                .executes(ctx -> {
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    PathManager pathManager = PathManager.getInstance(player);

                                    if (pathManager.cancel(null))
                                        LocalizedMessage.sendMessage(player, "command.path.cancel.success", true);
                                    else
                                        LocalizedMessage.sendMessage(player, "command.path.cancel.fail", true);

                                    return 1;
                                })
                        )
                        .then(LiteralArgumentBuilder.literal("delete")
                                .then(RequiredArgumentBuilder.argument("name", StringArgumentType.word())
                                        .suggests(PathCommand::pathNameSuggestions)
                                        .executes(ctx -> {
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                            PathManager pathManager = PathManager.getInstance(player);
                                            String name = StringArgumentType.getString(ctx, "name");

                                            // The existence check comes first, so an unknown name
                                            // gets the not-exists message instead of a delete
                                            // confirmation.
                                            if (pathManager.getPath(name).isEmpty())
                                            {
                                                LocalizedMessage.sendMessage(player, "command.path.not-exists", true, name);
                                                return 1;
                                            }

                                            pathManager.deletePath(name);
                                            LocalizedMessage.sendMessage(player, "command.path.delete", true, name);

                                            return 1;
                                        })
                                )
                        )
                        .then(LiteralArgumentBuilder.literal("list")
                                .then(RequiredArgumentBuilder.argument("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                            PathManager pathManager = PathManager.getInstance(player);
                                            // getPaths supplies the name-to-path map whose
                                            // iteration order decides the page layout.
                                            showPathList(player, pathManager.getPaths(), IntegerArgumentType.getInteger(ctx, "page"));

                                            return 1;
                                        })
                                )
                                .executes(ctx -> {
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                    PathManager pathManager = PathManager.getInstance(player);
                                    showPathList(player, pathManager.getPaths(), 1);

                                    return 1;
                                })
                        )
                        .then(LiteralArgumentBuilder.literal("visualize")
                                .then(RequiredArgumentBuilder.argument("name", StringArgumentType.word())
                                        .suggests(PathCommand::pathNameSuggestions)
                                        .executes(ctx -> {
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                            PathManager pathManager = PathManager.getInstance(player);

                                            String name = StringArgumentType.getString(ctx, "name");

                                            pathManager.getPath(name).ifPresentOrElse(
                                                    path -> {
                                                        // The boolean from visualizePath selects between the
                                                        // visualize and hide messages, so one command
                                                        // reports either showing or hiding the path.
                                                        if (pathManager.visualizePath(path))
                                                            LocalizedMessage.sendMessage(player, "command.path.visualize", true, name);
                                                        else
                                                            LocalizedMessage.sendMessage(player, "command.path.hide", true, name);
                                                    },
                                                    () -> LocalizedMessage.sendMessage(player, "command.path.not-exists", true, name)
                                            );

                                            return 1;
                                        })
                                )
                                .executes(ctx -> {
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                    PathManager pathManager = PathManager.getInstance(player);
                                    // hideVisualizations returns -1 for failure and otherwise a
                                    // count, which the success message shows.
                                    long result = pathManager.hideVisualizations();

                                    if (result != -1)
                                        LocalizedMessage.sendMessage(player, "command.path.hide-all.success", true, result);
                                    else
                                        LocalizedMessage.sendMessage(player, "command.path.hide-all.fail", true);

                                    return 1;
                                })
                                .then(LiteralArgumentBuilder.literal("points")
                                        .executes(ctx -> {
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                            PathManager pathManager = PathManager.getInstance(player);
                                            // An empty point list is rejected here with its own
                                            // message before visualizePoints is called. That
                                            // call's result then picks between the shown and
                                            // hidden message.
                                            if (pathManager.getPathPoints().isEmpty())
                                            {
                                                LocalizedMessage.sendMessage(player, "command.path.point.empty", true);
                                                return 1;
                                            }
                                            if (pathManager.visualizePoints())
                                                LocalizedMessage.sendMessage(player, "command.path.point.visualize", true);
                                            else
                                                LocalizedMessage.sendMessage(player, "command.path.point.hide", true);

                                            return 1;
                                        })
                                )
                        )
                        .then(LiteralArgumentBuilder.literal("record")
                                .then(LiteralArgumentBuilder.literal("start")
                                        .then(RequiredArgumentBuilder.argument("snap-to-grid", BoolArgumentType.bool())
                                                .executes(ctx -> {
                                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                                    PathManager pathManager = PathManager.getInstance(player);
                                                    boolean snapToGrid = BoolArgumentType.getBool(ctx, "snap-to-grid");

                                                    // A false result is reported as a recording already
                                                    // running. The bare form below starts recording
                                                    // without grid snapping.
                                                    if (pathManager.startRecording(snapToGrid))
                                                        LocalizedMessage.sendMessage(player, "command.path.record.start", true);
                                                    else
                                                        LocalizedMessage.sendMessage(player, "command.path.record.already", true);

                                                    return 1;
                                                })
                                        )
                                        .executes(ctx -> {
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                            PathManager pathManager = PathManager.getInstance(player);

                                            if (pathManager.startRecording(false))
                                                LocalizedMessage.sendMessage(player, "command.path.record.start", true);
                                            else
                                                LocalizedMessage.sendMessage(player, "command.path.record.already", true);

                                            return 1;
                                        })
                                )
                                .then(LiteralArgumentBuilder.literal("stop")
                                        .executes(ctx -> {
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                            PathManager pathManager = PathManager.getInstance(player);
                                            // stopRecording returns -1 when no recording was
                                            // running. Any other value is passed to the stop
                                            // message.
                                            long result = pathManager.stopRecording();

                                            if (result == -1)
                                                LocalizedMessage.sendMessage(player, "command.path.record.not-started", true);
                                            else
                                                LocalizedMessage.sendMessage(player, "command.path.record.stop", true, result);

                                            return 1;
                                        })
                                )
                        )
                        .then(LiteralArgumentBuilder.literal("test")
                                .then(RequiredArgumentBuilder.argument("name", StringArgumentType.word())
                                        .suggests(PathCommand::pathNameSuggestions)
                                        .then(RequiredArgumentBuilder.argument("speed", DoubleArgumentType.doubleArg(0, 1))
                                                .executes(ctx -> {
                                                    // The speed is limited to 0 through 1 by its
                                                    // argument type, and the form without a speed uses
                                                    // 0.25. testPath's result selects the start or the
                                                    // stop message.
                                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                                    PathManager pathManager = PathManager.getInstance(player);
                                                    String name = StringArgumentType.getString(ctx, "name");

                                                    double walkSpeed = DoubleArgumentType.getDouble(ctx, "speed");

                                                    pathManager.getPath(name).ifPresentOrElse(
                                                            path -> {
                                                                if (pathManager.testPath(path, walkSpeed))
                                                                    LocalizedMessage.sendMessage(player, "command.path.test.start", true, name);
                                                                else
                                                                    LocalizedMessage.sendMessage(player, "command.path.test.stop", true, name);
                                                            },
                                                            () -> LocalizedMessage.sendMessage(player, "command.path.not-exists", true, name)
                                                    );

                                                    return 1;
                                                })
                                        )
                                        .executes(ctx -> {
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                            PathManager pathManager = PathManager.getInstance(player);
                                            String name = StringArgumentType.getString(ctx, "name");

                                            pathManager.getPath(name).ifPresentOrElse(
                                                    path -> {
                                                        if (pathManager.testPath(path, 0.25))
                                                            LocalizedMessage.sendMessage(player, "command.path.test.start", true, name);
                                                        else
                                                            LocalizedMessage.sendMessage(player, "command.path.test.stop", true, name);
                                                    },
                                                    () -> LocalizedMessage.sendMessage(player, "command.path.not-exists", true, name)

                                            );
                                            return 1;
                                        })
                                )
                        )
                        .then(LiteralArgumentBuilder.literal("edit")
                                .then(RequiredArgumentBuilder.argument("name", StringArgumentType.string())
                                        .suggests(PathCommand::pathNameSuggestions)
                                        .executes(ctx -> {
                                            // Unlike the other name arguments, this one uses
                                            // StringArgumentType.string(), so a quoted name is
                                            // accepted here. A missing path gets the not-found
                                            // message rather than not-exists.
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                                            PathManager pathManager = PathManager.getInstance(player);

                                            String name = StringArgumentType.getString(ctx, "name");
                                            if (pathManager.getPath(name).isEmpty())
                                            {
                                                LocalizedMessage.sendMessage(player, "command.path.not-found", true, name);
                                                return 1;
                                            }

                                            // editPath sets the value later returned by
                                            // getEditingPath. createPath and executeCreateGui
                                            // allow an existing name only when it equals that
                                            // value, and the create name suggestion offers it.
                                            pathManager.editPath(name);
                                            LocalizedMessage.sendMessage(player, "command.path.edit.start", true, name);

                                            return 1;
                                        })
                                )
                        );
    }
    //@formatter:on

    /**
     * Builds the entry node for the path creation sub-tree.
     * Handles both GUI-based creation and preset-based defaults (default, natural, global).
     *
     * @return A {@link CommandNode} representing the start of the creation chain.
     */
    private static CommandNode<Object> buildCreateNode()
    {
        // Name Argument
        RequiredArgumentBuilder<Object, String> nameArg = RequiredArgumentBuilder
                .<Object, String>argument("name", StringArgumentType.word())
                .suggests((ctx, builder) -> {
                    // Suggests only the path currently being edited, and only when that name is
                    // set and not blank. It is the one existing name that creation accepts;
                    // otherwise no suggestions are given.
                    WrappedCommandSourceStack sourceStack = new WrappedCommandSourceStack(ctx.getSource());
                    CommandSender sender = sourceStack.getBukkitSender();
                    if (sender instanceof Player player)
                    {
                        PathManager pathManager = PathManager.getInstance(player);
                        if (pathManager.getEditingPath() != null && !pathManager.getEditingPath().trim().isEmpty())
                            return builder.suggest(pathManager.getEditingPath()).buildFuture();
                    }
                    return Suggestions.empty();
                })
                .executes(PathCommand::executeCreateGui);

        // Terminal Literals (Preset Based)
        CommandNode<Object> nameNode = nameArg.build();
        // The presets are built into CommandNode objects right away because each option subtree
        // needs a finished node to redirect back to.
        CommandNode<Object> defaultNode = LiteralArgumentBuilder.<Object>literal("default")
                .executes(ctx -> executeCreatePreset(ctx, "default"))
                .build();
        CommandNode<Object> naturalNode = LiteralArgumentBuilder.<Object>literal("natural")
                .executes(ctx -> executeCreatePreset(ctx, "natural"))
                .build();
        CommandNode<Object> globalNode = LiteralArgumentBuilder.<Object>literal("global")
                .executes(ctx -> executeCreatePreset(ctx, "global"))
                .build();
        CommandNode<Object> guiNode = LiteralArgumentBuilder.<Object>literal("gui")
                .executes(PathCommand::executeCreateGui)
                .build();

        // Wiring
        // Connect Name -> Presets
        nameNode.addChild(defaultNode);
        // The name node also executes the GUI itself, so "create foo" alone opens the GUI just as
        // "create foo gui" does.
        nameNode.addChild(naturalNode);
        nameNode.addChild(globalNode);
        nameNode.addChild(guiNode);

        // Connect Presets -> Options (Structure mirrors presets)
        for (PathOption opt : PathOptionRegistry.ALL_OPTIONS)
        {
            // Each preset gets its own copy of every option. Each copy's value node executes that
            // preset and redirects back to the preset node through the preset's modifier. This
            // loop accepts "create foo natural --can_swim false --grid_step 0.5", with each value
            // hopping back to natural before the next option.
            defaultNode.addChild(opt.buildNode(defaultNode, ctx -> executeCreatePreset(ctx, "default"), DEFAULT_MODIFIER).build());
            naturalNode.addChild(opt.buildNode(naturalNode, ctx -> executeCreatePreset(ctx, "natural"), NATURAL_MODIFIER).build());
            globalNode.addChild(opt.buildNode(globalNode, ctx -> executeCreatePreset(ctx, "global"), GLOBAL_MODIFIER).build());
        }

        // GUI Preset: only the base options (no navigation options)
        for (PathOption opt : PathOptionRegistry.BASE_OPTIONS)
            guiNode.addChild(opt.buildNode(guiNode, PathCommand::executeCreateGui, PATH_REDIRECT_MODIFIER).build());

        // The returned name node is the child attached under the "create" literal.
        return nameNode;
    }

    /**
     * Iterates through all registered options and extracts their values from the
     * command context into the provided builder state.
     *
     * @param ctx   The command context.
     * @param state The state object to update.
     */
    private static void applyContextOptions(CommandContext<Object> ctx, PathBuilderState state)
    {
        // Each redirect starts a child context whose nodes cover only what was parsed after it,
        // and every option value redirects, so a context holds at most one "--option". The
        // modifiers cover the segments being left and the executors the final one. An exception
        // from one option is swallowed, leaving the state unchanged without aborting the command.
        for (PathOption option : PathOptionRegistry.ALL_OPTIONS)
            if (option.isProvided(ctx))
                try
                {
                    option.apply(ctx, state);
                } catch (Exception ignored)
                {
                }
    }

    /**
     * Opens the visual path creation GUI for the player.
     *
     * @param ctx The command context.
     * @return 1 on success, 0 on failure.
     */
    private static int executeCreateGui(CommandContext<Object> ctx)
    {
        // As with the presets, the name and the option of the final segment are read here because
        // the executor sees only the last context.
        Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
        PathBuilderState state = PathContextRegistry.getState(ctx.getSource());

        // Ensure we capture the name that was most recently typed before /gui
        try
        {
            state.name = StringArgumentType.getString(ctx, "name");
        } catch (IllegalArgumentException ignored)
        {
        }

        applyContextOptions(ctx, state);

        // A null name gets the edit.null message and returns 0 before any path lookup.
        if (state.name == null)
        {
            LocalizedMessage.sendMessage(player, "command.path.edit.null", true);
            return 0;
        }

        PathManager pathManager = PathManager.getInstance(player);
        // This is the same existence rule as createPath, checked up front so the GUI is not opened
        // for a name that would be refused on confirm.
        if (pathManager.getPath(state.name).isPresent() && !state.name.equals(pathManager.getEditingPath()))
        {
            LocalizedMessage.sendMessage(player, "command.path.exists", true, state.name);
            return 0;
        }

        // Default/Global fallback logic
        AbstractPathfinder.PathfinderFactory<?> factory = NpcApi.config.pathfinderFactory();
        // The factory starts as the configured one. An explicit algorithm replaces it: "a_star" or
        // "astar", in any letter case, gives A*, and anything else gives bounding box. With no
        // algorithm, a changed navigation option or a set grid step also switches to bounding box.
        // The grid step falls back to 0.25 when unset.
        if (state.algorithm != null)
        {
            if (state.algorithm.equalsIgnoreCase("a_star") || state.algorithm.equalsIgnoreCase("astar"))
                factory = AbstractPathfinder.PathfinderFactory.astar(state.options);
            else
                factory = AbstractPathfinder.PathfinderFactory.boundingBox(state.gridStep != null ? state.gridStep : 0.25, state.options);
        }
        else if (state.optionsChanged || state.gridStep != null)
            factory = AbstractPathfinder.PathfinderFactory.boundingBox(state.gridStep != null ? state.gridStep : 0.25, state.options);

        // A single-element array lets the GUI callback, a lambda that can only capture effectively
        // final locals, swap the factory. The confirm action reads factoryRef[0] when it runs, so
        // it picks up the latest choice.
        @SuppressWarnings({"unchecked", "rawtypes"}) AbstractPathfinder.PathfinderFactory<?>[] factoryRef = new AbstractPathfinder.PathfinderFactory[]{factory};
        player.openInventory(NavOptionsGUI
                .getMainMenu(
                        state.npc,
                        player,
                        factoryRef[0],
                        f -> factoryRef[0] = f,
                        player::closeInventory,
                        () -> createPath(player, state.name, state.npc, state.type, factoryRef[0], state.maxIterations, state.allowDiagonal, state.visualize)
                )
                .build()
        );

        // Removing the registry entry does not affect the open GUI. The confirm lambda captured
        // the state object itself and reads its fields only when pressed.
        PathContextRegistry.clear(ctx.getSource());
        return 1;
    }

    /**
     * Executes path creation using predefined navigation presets (default, natural, or global).
     *
     * @param ctx        The command context.
     * @param presetType The name of the preset.
     * @return 1 on success, 0 on failure.
     */
    private static int executeCreatePreset(CommandContext<Object> ctx, String presetType)
    {
        Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
        PathBuilderState state = PathContextRegistry.getState(ctx.getSource());

        // Ensure we capture the name that was most recently typed before the preset
        try
        {
            // The name is read again because the executor runs on the final context segment, which
            // holds "name" only when no option was typed.
            state.name = StringArgumentType.getString(ctx, "name");
        } catch (IllegalArgumentException ignored)
        {
        }

        // Set Preset if not set by option
        if (!state.isPresetSet)
        {
            // The preset is applied here only if no modifier ran, which happens when no options
            // were typed. Global and natural both get NavOptions.natural().
            if (presetType.equals("global") || presetType.equals("natural"))
                state.options = NavOptions.natural();
            else
                state.options = NavOptions.defaults();
            state.isPresetSet = true;
        }

        // The final segment's option is applied after the preset, so it overrides the preset's
        // values.
        applyContextOptions(ctx, state);

        // Without a name, 0 is returned before any message is sent or creation starts.
        if (state.name == null)
            return 0;

        // Factory logic
        AbstractPathfinder.PathfinderFactory<?> factory;
        // Global without --pathfinder uses the configured factory as it is. An algorithm of
        // "a_star" or "astar", in any letter case, gives A* with the gathered options. Everything
        // else gives bounding box with the grid step or 0.25, so "create foo default --grid_step
        // 0.5" builds boundingBox(0.5, options).
        if (presetType.equals("global") && state.algorithm == null)
            factory = NpcApi.config.pathfinderFactory();
        else if (state.algorithm != null && (state.algorithm.equalsIgnoreCase("a_star") || state.algorithm.equalsIgnoreCase("astar")))
            factory = AbstractPathfinder.PathfinderFactory.astar(state.options);
        else
            factory = AbstractPathfinder.PathfinderFactory.boundingBox(state.gridStep != null ? state.gridStep : 0.25, state.options);

        // createPath receives the field values as arguments and runs creation asynchronously, so
        // the state can be removed right after the call.
        createPath(player, state.name, state.npc, state.type, factory, state.maxIterations, state.allowDiagonal, state.visualize);
        PathContextRegistry.clear(ctx.getSource());
        return 1;
    }

    /**
     * Executes the actual path creation and integrates with the PathManager.
     *
     * @param player                The player executing the command.
     * @param name                  The path name.
     * @param npc                   Optional NPC reference.
     * @param type                  Optional entity type reference.
     * @param factory               The factory for creating the pathfinding engine.
     * @param maxIterations         Maximum search iterations.
     * @param allowDiagonalMovement Whether diagonal movement is allowed.
     * @param searchStyle           Style for pathfinding visualizations.
     */
    private static void createPath(@NotNull Player player, @NotNull String name, @Nullable NPC npc, @Nullable EntityType type, @Nullable AbstractPathfinder.PathfinderFactory<?> factory, int maxIterations, boolean allowDiagonalMovement, @Nullable PathRenderer.SearchStyle searchStyle)
    {
        PathManager pathManager = PathManager.getInstance(player);

        // An existing name is refused unless it is the path currently being edited, which lets an
        // edit rebuild a path under the same name.
        if (pathManager.getPath(name).isPresent() && !name.equals(pathManager.getEditingPath()))
        {
            player.playSound(player, Sound.ENTITY_VILLAGER_NO, 1, 1.2f);
            LocalizedMessage.sendMessage(player, "command.path.exists", true, name);
            return;
        }

        player.playSound(player, Sound.ENTITY_PLAYER_LEVELUP, 1, 1.2f);
        LocalizedMessage.sendMessage(player, "command.path.creating", true, name);


        // The start time is taken before the asynchronous call, so the reported time covers the
        // whole creation until the future completes.
        long startTime = System.nanoTime();
        pathManager.createPath(
                        name,
                        npc,
                        type,
                        factory,
                        maxIterations,
                        allowDiagonalMovement,
                        searchStyle
                )
                .thenRun(() -> {
                    // Without an executor, thenRun runs on the thread that completes the future,
                    // or on the calling thread if the future is already done.
                    BaseComponent prefix = TextComponent.fromLegacy(Prefix.PREFIX);
                    BaseComponent textComponent = TextComponent.fromLegacy(LocalizationManager.get(player, "command.path.created", name));
                    long elapsedNanos = System.nanoTime() - startTime;
                    double elapsedMs = elapsedNanos / 1_000_000.0;

                    String formattedTime;
                    // Times below one second are shown in milliseconds and longer ones in seconds:
                    // 850.456 ms prints "850.46ms" and 1534.2 ms prints "1.53s". String.format
                    // uses the default locale here.
                    if (elapsedMs < 1000)
                        formattedTime = String.format("%.2fms", elapsedMs);
                    else
                        formattedTime = String.format("%.2fs", elapsedMs / 1000.0);

                    BaseComponent timeComponent = TextComponent.fromLegacy(LocalizationManager.get(player, "command.path.created.time", formattedTime));

                    BaseComponent visualizeButton = TextComponent.fromLegacy(LocalizationManager.get(player, "command.path.button.visualize"));
                    // When clicked, the button runs the visualize command for the newly created
                    // name.
                    visualizeButton.setClickEvent(new ClickEvent(
                            ClickEvent.Action.RUN_COMMAND,
                            "/npc path visualize " + name
                    ));

                    // The prefix, text, time and button are joined with single spaces into one
                    // chat message.
                    TextComponent message = new TextComponent(prefix);
                    message.addExtra(textComponent);
                    message.addExtra(" ");
                    message.addExtra(timeComponent);
                    message.addExtra(" ");
                    message.addExtra(visualizeButton);

                    player.spigot().sendMessage(message);
                })
                .exceptionally(throwable -> {
                    // A failure reaches exceptionally wrapped, usually as a CompletionException,
                    // which is a RuntimeException whose cause is the original error; that cause's
                    // message is shown. A throwable without a cause sends nothing. Returning null
                    // completes the handler stage normally.
                    if (throwable instanceof RuntimeException e && e.getCause() != null)
                        LocalizedMessage.sendMessage(player, "command.path.invalid", true, name, e.getCause().getMessage());
                    return null;
                });
    }

    /**
     * Provides suggestions for path point indices.
     */
    @NotNull
    private static CompletableFuture<Suggestions> pathPointIndexSuggestions(@NotNull CommandContext<?> context, @NotNull SuggestionsBuilder builder)
    {
        // Suggests each index from 0 to size-1 whose decimal text starts with what is typed. With
        // 12 points and "1" typed, it offers 1, 10 and 11.
        Player player = (Player) new WrappedCommandSourceStack(context.getSource()).getBukkitSender();

        PathManager pathManager = PathManager.getInstance(player);

        if (pathManager == null || pathManager.getPathPoints().isEmpty())
            return builder.buildFuture();

        for (int i = 0; i < pathManager.getPathPoints().size(); i++)
            if (String.valueOf(i).startsWith(builder.getRemainingLowerCase()))
                builder.suggest(i);

        return builder.buildFuture();
    }

    /**
     * Provides suggestions for existing path names.
     */
    @NotNull
    private static CompletableFuture<Suggestions> pathNameSuggestions(@NotNull CommandContext<?> context, @NotNull SuggestionsBuilder builder)
    {
        Player player = (Player) new WrappedCommandSourceStack(context.getSource()).getBukkitSender();

        PathManager pathManager = PathManager.getInstance(player);
        // Names are matched case-insensitively by prefix but suggested as stored. Typing "Ga"
        // yields "ga", which matches a stored "Gate" and suggests "Gate".
        if (pathManager == null || pathManager.getPathNames().isEmpty())
            return builder.buildFuture();

        for (String name : pathManager.getPathNames())
            if (name.toLowerCase().startsWith(builder.getRemainingLowerCase()))
                builder.suggest(name);

        return builder.buildFuture();
    }

    /**
     * Adds a point to the player's current path points.
     *
     * @param player     The player adding the point.
     * @param index      The index where the point should be added, or -1 to append.
     * @param location   The location of the point.
     * @param snapToGrid Whether to snap the point to the grid.
     */
    private static void addPoint(@NotNull Player player, int index, @NotNull Location location, boolean snapToGrid)
    {
        PathManager pathManager = PathManager.getInstance(player);

        // The location and index go to PathManager as given. The confirmation is formatted from
        // the location passed in, and it names the index only when one other than -1 was given.
        pathManager.addPathPoint(location, index, snapToGrid);

        String formattedLocation = formatLocation(location);
        if (index != -1)
            LocalizedMessage.sendMessage(player, "command.path.point.add.index", true, index, formattedLocation);
        else
            LocalizedMessage.sendMessage(player, "command.path.point.add.loc", true, formattedLocation);
    }

    /**
     * Formats a location into a string for display in command output.
     *
     * @param location The location to format.
     * @return A formatted string representation of the location.
     */
    @NotNull
    private static String formatLocation(@NotNull Location location)
    {
        // Prints the world name, coordinates, yaw and pitch to one decimal under the default
        // locale. In an English locale, x 10.5, y 64, z -3, yaw 90 and pitch 0 print as "<world>:
        // 10.5, 64.0, -3.0 (90.0, 0.0)".
        return String.format("%s: %.1f, %.1f, %.1f (%.1f, %.1f)", location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Shows a paginated list of path points.
     *
     * @param player     The player to display the list to.
     * @param pathPoints The list of path points.
     * @param page       The page to display.
     */
    private static void showPointsList(@NotNull Player player, @NotNull List<Location> pathPoints, int page)
    {
        if (pathPoints.isEmpty())
        {
            LocalizedMessage.sendMessage(player, "command.path.point.empty", true);
            return;
        }

        int perPage = 10;
        // With 23 points at 10 per page, ceil(2.3) gives 3 pages. A requested page 5 is clamped to
        // 3, giving start 20 and end min(30, 23) = 23, so indices 20 to 22 are shown.
        int maxPage = (int) Math.ceil(pathPoints.size() / (double) perPage);
        if (page > maxPage) page = maxPage;

        int start = (page - 1) * perPage;
        int end = Math.min(start + perPage, pathPoints.size());
        LocalizedMessage.sendMessage(player, "command.path.point.list", false, page, maxPage);

        for (int i = start; i < end; i++)
        {
            // Each line shows block coordinates, but the remove button carries the raw double
            // coordinates. The command it runs therefore names the exact stored values, not the
            // rounded ones.
            Location loc = pathPoints.get(i);
            // Kompakte Darstellung mit Blockkoordinaten

            String formatted = String.format("§7[%d] §f%s: %d, %d, %d", i, loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

            TextComponent line = new TextComponent(formatted);

            BaseComponent deleteBtn = TextComponent.fromLegacy(LocalizationManager.get(player, "command.path.button.remove"));
            deleteBtn.setClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    "/npc path point remove " + loc.getX() + " " + loc.getY() + " " + loc.getZ()
            ));

            line.addExtra(" ");
            line.addExtra(deleteBtn);

            player.spigot().sendMessage(line);
        }

        // The navigation line gets a previous button on pages after the first and a next button on
        // pages before the last. It is sent only if at least one button was added, so a single
        // page prints no navigation line.
        TextComponent nav = new TextComponent("");
        if (page > 1)
        {
            TextComponent prev = new TextComponent(LocalizationManager.get(player, "misc.pagination.prev") + " " + LocalizationManager.get(player, "misc.previous"));
            prev.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new Content[]{new Text(LocalizationManager.get(player, "misc.pagination.prev.hover"))}
            ));
            prev.setClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    "/npc path point list " + (page - 1)
            ));
            nav.addExtra(prev);
        }
        if (page < maxPage)
        {
            TextComponent next = new TextComponent(" " + LocalizationManager.get(player, "misc.next") + LocalizationManager.get(player, "misc.pagination.next"));
            next.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new Content[]{new Text(LocalizationManager.get(player, "misc.pagination.next.hover"))}
            ));
            next.setClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    "/npc path point list " + (page + 1)
            ));
            nav.addExtra(next);
        }

        if (nav.getExtra() != null && !nav.getExtra().isEmpty())
            player.spigot().sendMessage(nav);
    }

    /**
     * Shows a paginated list of all registered paths.
     *
     * @param player The player to display the list to.
     * @param paths  The map of paths.
     * @param page   The page to display.
     */
    private static void showPathList(@NotNull Player player, @NotNull Map<String, Path> paths, int page)
    {
        if (paths.isEmpty())
        {
            LocalizedMessage.sendMessage(player, "command.path.empty", true);
            return;
        }

        int perPage = 10;
        // Paging works as in the point list: 11 paths give 2 pages, and page 2 holds only entry
        // 10.
        int maxPage = (int) Math.ceil(paths.size() / (double) perPage);
        if (page > maxPage) page = maxPage;

        int start = (page - 1) * perPage;
        int end = Math.min(start + perPage, paths.size());
        LocalizedMessage.sendMessage(player, "command.path.list", false, page, maxPage);

        // The entries are copied into a list for index access. Which paths appear on which page
        // follows the map's iteration order.
        List<Map.Entry<String, Path>> entries = new ArrayList<>(paths.entrySet());

        for (int i = start; i < end; i++)
        {
            Map.Entry<String, Path> entry = entries.get(i);
            String pathName = entry.getKey();

            // Each line is the path name followed by visualize and delete buttons that run the
            // matching commands for that name.
            TextComponent line = new TextComponent("§f" + pathName);

            BaseComponent visBtn = TextComponent.fromLegacy(LocalizationManager.get(player, "command.path.button.visualize"));
            visBtn.setClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    "/npc path visualize " + pathName
            ));

            BaseComponent delBtn = TextComponent.fromLegacy(LocalizationManager.get(player, "command.path.button.delete"));
            delBtn.setClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    "/npc path delete " + pathName
            ));

            line.addExtra(" ");
            line.addExtra(visBtn);
            line.addExtra(" ");
            line.addExtra(delBtn);

            player.spigot().sendMessage(line);
        }

        TextComponent nav = new TextComponent("");
        if (page > 1)
        {
            TextComponent prev = new TextComponent(LocalizationManager.get(player, "misc.pagination.prev") + " " + LocalizationManager.get(player, "misc.previous"));
            prev.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new Content[]{new Text(LocalizationManager.get(player, "misc.pagination.prev.hover"))}
            ));
            prev.setClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    "/npc path list " + (page - 1)
            ));
            nav.addExtra(prev);
        }
        if (page < maxPage)
        {
            TextComponent next = new TextComponent(" " + LocalizationManager.get(player, "misc.next") + LocalizationManager.get(player, "misc.pagination.next"));
            next.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new Content[]{new Text(LocalizationManager.get(player, "misc.pagination.next.hover"))}
            ));
            next.setClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    "/npc path list " + (page + 1)
            ));
            nav.addExtra(next);
        }

        if (nav.getExtra() != null && !nav.getExtra().isEmpty())
            player.spigot().sendMessage(nav);
    }

    /**
     * Functional interface to extract command argument values.
     *
     * @param <T> The type of the context.
     * @param <U> The type of the input.
     * @param <R> The type of the extracted value.
     */
    @FunctionalInterface
    public interface CommandBiFunction<T, U, R>
    {
        /**
         * Applies the extraction logic to the provided context and input.
         *
         * @param context The command context.
         * @param input   The input string (e.g., argument name).
         * @return The extracted value.
         * @throws CommandSyntaxException if extraction fails.
         */
        R apply(T context, U input) throws CommandSyntaxException;
    }

    /**
     * A registry for storing transient state across command processing contexts.
     */
    public static class PathContextRegistry
    {
        /**
         * Keyed by the Brigadier source object, with lookup through its equals and hashCode. Weak
         * keys let an entry be dropped once its source is no longer referenced elsewhere, and the
         * executors also remove entries explicitly.
         */
        private static final Map<Object, PathBuilderState> STATES = new WeakHashMap<>();

        /**
         * Creates a fresh state on first access, so the first hop of a command starts from the
         * field defaults.
         */
        public static PathBuilderState getState(Object source) { return STATES.computeIfAbsent(source, s -> new PathBuilderState()); }

        /**
         * Called by both creation executors after they have read the state.
         */
        public static void clear(Object source) { STATES.remove(source); }
    }

    /**
     * Holds the configuration state for a path being built via command line.
     */
    public static class PathBuilderState
    {
        /**
         * Stays null until a context that contains the "name" argument is read.
         */
        public String name;
        /**
         * Set once a preset has seeded the options, so later hops and the executor do not seed
         * them again.
         */
        public boolean isPresetSet = false;
        /**
         * Passed to createPath as it is unless --max_iterations sets it; that option requires at
         * least 1.
         */
        public int maxIterations = 10000;
        public boolean allowDiagonal = true;
        /**
         * Null unless --visualize names a SearchStyle.
         */
        public PathRenderer.SearchStyle visualize = null;
        public NPC npc = null;
        public EntityType type = null;
        /**
         * Null means the factory code uses a grid step of 0.25.
         */
        public Double gridStep = null;
        /**
         * Holds the raw literal from --pathfinder. Null leaves the choice to the preset or the
         * fallback rules.
         */
        public String algorithm = null;
        /**
         * Starts as natural(). A preset replaces it once, and the navigation options then change
         * that instance in place.
         */
        public NavOptions options = NavOptions.natural();
        /**
         * Set by every navigation option that changes options, and by movement_mode only when its
         * value is valid. Only the GUI executor reads it, to switch from the configured factory to
         * bounding box.
         */
        public boolean optionsChanged = false;
    }

    /**
     * Represents a specific modifiable option within the path creation chain.
     */
    public abstract static class PathOption
    {
        /**
         * Holds the option name without the "--" prefix. The literal is "--" plus this name, and
         * SimplePathOption derives its value key from it.
         */
        private final String name; // e.g., "can_climb"

        public PathOption(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        /**
         * Implementations return a subtree rooted at the "--name" literal whose value nodes run
         * the executor and redirect to loopNode through the modifier.
         */
        public abstract ArgumentBuilder<Object, ?> buildNode(CommandNode<Object> loopNode, Command<Object> executor, SingleRedirectModifier<Object> modifier);

        /**
         * Reads the option's value from the context and writes it into the state.
         * applyContextOptions calls it only after isProvided is true.
         */
        public abstract void apply(CommandContext<Object> ctx, PathBuilderState state) throws CommandSyntaxException;

        public boolean isProvided(CommandContext<?> ctx)
        {
            // Returns true when this context's nodes include the "--name" literal. Because each
            // redirect starts a new context, it sees only the current segment.
            return ctx.getNodes().stream().anyMatch(node -> node.getNode().getName().equals("--" + name));
        }
    }

    /**
     * A standard implementation of {@link PathOption} for arguments with explicit values.
     *
     * @param <V> The type of the option value.
     */
    public static class SimplePathOption<V> extends PathOption
    {
        /**
         * The argumentType parses the value, the extractor reads it back by key, the applier
         * writes it into the state, and the suggestions provider may be null.
         */
        private final ArgumentType<?> argumentType;
        private final CommandBiFunction<CommandContext<Object>, String, V> extractor;
        private final BiConsumer<PathBuilderState, V> applier;
        private final SuggestionProvider<Object> suggestions;

        public SimplePathOption(String name, ArgumentType<?> argumentType, CommandBiFunction<CommandContext<Object>, String, V> extractor, BiConsumer<PathBuilderState, V> applier, SuggestionProvider<Object> suggestions)
        {
            super(name);
            this.argumentType = argumentType;
            this.extractor = extractor;
            this.applier = applier;
            this.suggestions = suggestions;
        }

        public SimplePathOption(String name, ArgumentType<?> argumentType, CommandBiFunction<CommandContext<Object>, String, V> extractor, BiConsumer<PathBuilderState, V> applier)
        {
            // Passes no suggestion provider, so buildNode leaves the argument type's own
            // suggestions in place.
            this(name, argumentType, extractor, applier, null);
        }

        @Override
        public ArgumentBuilder<Object, ?> buildNode(CommandNode<Object> loopNode, Command<Object> executor, SingleRedirectModifier<Object> modifier)
        {
            // The value key is the option name plus "_val", such as "grid_step_val", so it differs
            // from the "name" argument read by the executors.
            String argName = getName() + "_val"; // Unique internal key

            // The cast is needed because the stored type is a wildcard. The value node both
            // executes, which can end the command, and redirects, which lets more options follow.
            @SuppressWarnings("unchecked") RequiredArgumentBuilder<Object, ?> valueArg = RequiredArgumentBuilder.<Object, Object>argument(argName, (ArgumentType<Object>) argumentType)
                    .executes(executor)
                    .redirect(loopNode, modifier);

            if (suggestions != null)
                valueArg.suggests(suggestions);

            return LiteralArgumentBuilder.<Object>literal("--" + getName())
                    .then(valueArg);
        }

        @Override
        public void apply(CommandContext<Object> ctx, PathBuilderState state) throws CommandSyntaxException
        {
            String argName = getName() + "_val";
            // Uses the same key as buildNode. An exception from the extractor propagates to
            // applyContextOptions, where it is swallowed.
            V value = extractor.apply(ctx, argName);
            applier.accept(state, value);
        }
    }

    /**
     * A flag-like option that supports several predefined literal values.
     */
    public static class MultiLiteralPathOption extends PathOption
    {
        private final List<String> literals;
        private final BiConsumer<PathBuilderState, String> applier;

        public MultiLiteralPathOption(String name, BiConsumer<PathBuilderState, String> applier, String... literals)
        {
            super(name);
            // Arrays.asList wraps the varargs array as a fixed-size list that is used only for
            // membership checks.
            this.literals = Arrays.asList(literals);
            this.applier = applier;
        }

        @Override
        public ArgumentBuilder<Object, ?> buildNode(CommandNode<Object> loopNode, Command<Object> executor, SingleRedirectModifier<Object> modifier)
        {
            LiteralArgumentBuilder<Object> baseNode = LiteralArgumentBuilder.<Object>literal("--" + getName());

            // Adds one literal child per allowed value, each executing and redirecting like
            // SimplePathOption's value node. The chosen value is therefore a node name, not a
            // parsed argument.
            for (String lit : literals)
                baseNode.then(LiteralArgumentBuilder.<Object>literal(lit)
                        .executes(executor)
                        .redirect(loopNode, modifier));

            return baseNode;
        }

        @Override
        public void apply(CommandContext<Object> ctx, PathBuilderState state)
        {
            var nodes = ctx.getNodes();
            // Scans up to the second-to-last node so that i + 1 stays valid, finds the first
            // "--name" literal and takes the next node's name as the value. For example,
            // "--pathfinder a_star" passes "a_star" to the applier, and names outside the list are
            // ignored.
            for (int i = 0; i < nodes.size() - 1; i++)
                if (nodes.get(i).getNode().getName().equals("--" + getName()))
                {
                    String valNode = nodes.get(i + 1).getNode().getName();
                    if (literals.contains(valNode))
                        applier.accept(state, valNode);
                    break;
                }
        }
    }

    /**
     * Registry for the predefined path creation options.
     */
    public static class PathOptionRegistry
    {
        /**
         * Base options are offered under every preset and under the gui node; navigation options
         * appear only under the presets. ALL_OPTIONS, which applyContextOptions scans, lists the
         * base options first and then the navigation options.
         */
        public static final List<PathOption> BASE_OPTIONS = new ArrayList<>();
        public static final List<PathOption> NAV_OPTIONS = new ArrayList<>();
        public static final List<PathOption> ALL_OPTIONS = new ArrayList<>();

        static
        {
            // Base Options
            BASE_OPTIONS.add(new SimplePathOption<>("max_iterations",
                    IntegerArgumentType.integer(1),
                    IntegerArgumentType::getInteger, (s, v) -> s.maxIterations = v));
            // Stored directly into the state and passed to createPath.
            BASE_OPTIONS.add(new SimplePathOption<>("allow_diagonal",
                    BoolArgumentType.bool(),
                    BoolArgumentType::getBool, (s, v) -> s.allowDiagonal = v));
            // The literals are the lower-cased SearchStyle names, and the applier upper-cases the
            // chosen one back. A failed lookup leaves visualize unchanged.
            BASE_OPTIONS.add(new MultiLiteralPathOption("visualize", (s, v) -> {
                try
                {
                    s.visualize = PathRenderer.SearchStyle.valueOf(v.toUpperCase());
                } catch (Exception ignored)
                {
                }
            }, Arrays.stream(PathRenderer.SearchStyle.values()).map(entry -> entry.name().toLowerCase()).toArray(String[]::new)));
            // A null NPC from the argument leaves any NPC set earlier in place.
            BASE_OPTIONS.add(new SimplePathOption<>("npc",
                    NpcArgument.npc(),
                    NpcArgument::getNpc,
                    (s, v) -> {
                        if (v != null)
                            s.npc = v;
                    }, NpcArgument.SUGGESTION_INSTANCE));
            // Adds one literal per EntityType constant, lower-cased with Locale.ROOT and
            // upper-cased the same way in the applier.
            BASE_OPTIONS.add(new MultiLiteralPathOption("entity", (s, v) -> {
                try
                {
                    s.type = EntityType.valueOf(v.toUpperCase(Locale.ROOT));
                } catch (Exception ignored)
                {
                }
            }, Arrays.stream(EntityType.values()).map(entry -> entry.name().toLowerCase(Locale.ROOT)).toArray(String[]::new)));

            // Navigation Options
            NAV_OPTIONS.add(new MultiLiteralPathOption("pathfinder", (s, v) -> s.algorithm = v, "a_star", "bounding_box"));
            // The grid step accepts 0.01 to 1.0 and is stored as it is. Unlike the options below,
            // it does not touch state.options or optionsChanged.
            NAV_OPTIONS.add(new SimplePathOption<>("grid_step", DoubleArgumentType.doubleArg(0.01, 1.0), DoubleArgumentType::getDouble, (s, v) -> s.gridStep = v));
            // The navigation appliers change the NavOptions already held in the state, so they
            // must run after a preset has seeded it. The modifiers and executeCreatePreset apply
            // the preset first for that reason.
            NAV_OPTIONS.add(new SimplePathOption<>("can_climb", BoolArgumentType.bool(), BoolArgumentType::getBool, (s, v) -> {
                s.options.canClimb(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("can_climb_walls", BoolArgumentType.bool(), BoolArgumentType::getBool, (s, v) -> {
                s.options.canClimbWalls(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("allow_crouch", BoolArgumentType.bool(), BoolArgumentType::getBool, (s, v) -> {
                s.options.canCrouch(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("can_swim", BoolArgumentType.bool(), BoolArgumentType::getBool, (s, v) -> {
                s.options.canSwim(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("can_gap_jump", BoolArgumentType.bool(), BoolArgumentType::getBool, (s, v) -> {
                s.options.canGapJump(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("avoid_water", BoolArgumentType.bool(), BoolArgumentType::getBool, (s, v) -> {
                s.options.avoidWater(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("can_open_doors", BoolArgumentType.bool(), BoolArgumentType::getBool, (s, v) -> {
                s.options.canOpenDoors(v);
                s.optionsChanged = true;
            }));

            // Movement Mode
            NAV_OPTIONS.add(new SimplePathOption<>("movement_mode",
                    StringArgumentType.word(),
                    StringArgumentType::getString,
                    (s, v) -> {
                        try
                        {
                            // Takes one word and looks up the upper-cased MovementMode. An unknown
                            // name throws, is caught, and leaves both options and optionsChanged
                            // untouched.
                            s.options.movement(MovementMode.valueOf(v.toUpperCase()));
                            s.optionsChanged = true;
                        } catch (Exception ignored)
                        {
                        }
                    },
                    (ctx, builder) -> {
                        // Suggests every MovementMode name as declared, without filtering by what
                        // has been typed.
                        for (MovementMode mode : MovementMode.values())
                            builder.suggest(mode.name());
                        return builder.buildFuture();
                    }));

            // --- Numeric Options ---
            NAV_OPTIONS.add(new SimplePathOption<>("step_height", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                // The numeric options accept any value from the minimum given in their argument
                // type, with no upper bound; most minimums are 0.0.
                s.options.stepHeight(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("max_jump_height", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.maxJumpHeight(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("max_fall_distance", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.maxFallDistance(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("max_gap_jump_distance", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.maxGapJumpDistance(v);
                s.optionsChanged = true;
            }));
            // The gap jump speed must be at least 0.05.
            NAV_OPTIONS.add(new SimplePathOption<>("gap_jump_speed", DoubleArgumentType.doubleArg(0.05), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.gapJumpSpeed(v);
                s.optionsChanged = true;
            }));
            // The walk speed must be at least 0.02.
            NAV_OPTIONS.add(new SimplePathOption<>("walk_speed", DoubleArgumentType.doubleArg(0.02), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.walkSpeed(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("jump_cost", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.jumpCost(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("fall_cost", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.fallCost(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("climb_cost", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.climbCost(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("swim_cost", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.swimCost(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("gap_jump_cost", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.gapJumpCost(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("crouch_penalty", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.crouchPenalty(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("wall_penalty", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.wallPenalty(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("edge_penalty", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.edgePenalty(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("hazard_penalty", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.hazardPenalty(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("wade_penalty", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.wadePenalty(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("door_penalty", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.doorPenalty(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("turn_penalty", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.turnPenalty(v);
                s.optionsChanged = true;
            }));
            // The heuristic weight must be at least 1.0.
            NAV_OPTIONS.add(new SimplePathOption<>("heuristic_weight", DoubleArgumentType.doubleArg(1.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.heuristicWeight(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("smooth", BoolArgumentType.bool(), BoolArgumentType::getBool, (s, v) -> {
                s.options.smooth(v);
                s.optionsChanged = true;
            }));
            NAV_OPTIONS.add(new SimplePathOption<>("sample_step", DoubleArgumentType.doubleArg(0.0), DoubleArgumentType::getDouble, (s, v) -> {
                s.options.sampleStep(v);
                s.optionsChanged = true;
            }));
            // The smoothing lookahead is an integer of at least 2.
            NAV_OPTIONS.add(new SimplePathOption<>("smooth_lookahead", IntegerArgumentType.integer(2), IntegerArgumentType::getInteger, (s, v) -> {
                s.options.smoothLookahead(v);
                s.optionsChanged = true;
            }));

            // Combined list of all options
            ALL_OPTIONS.addAll(BASE_OPTIONS);
            // Runs after both lists are filled, so ALL_OPTIONS holds every base option followed by
            // every navigation option.
            ALL_OPTIONS.addAll(NAV_OPTIONS);
        }
    }
}
