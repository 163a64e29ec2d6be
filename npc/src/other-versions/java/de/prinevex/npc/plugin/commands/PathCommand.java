/*
 * Builds the Brigadier tree for the player-only "path" command, which lets a player collect path
 * points, turn them into named paths with a chosen pathfinder, and list, visualize, record, test,
 * edit and delete those paths. Every executor casts the wrapped command source to Player and
 * fetches that player's PathManager. That manager holds the points, saved paths, editing name and
 * visualization state that the subcommands share. The create branch is generated by
 * addPermutations so its optional arguments can be given in any order. executeCreate reads
 * whichever were supplied, and createPath starts the manager's asynchronous creation, reporting
 * the elapsed time when it completes. Lists are paged ten entries at a time, with clickable
 * buttons that re-issue "/npc path ..." commands.
 */
package de.prinevex.npc.plugin.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import de.prinevex.npc.api.pathfinding.AbstractPathfinder;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.api.wrapper.objects.WrappedVec2F;
import de.prinevex.npc.api.wrapper.objects.WrappedVec3D;
import de.prinevex.npc.plugin.commands.arguments.RotationArgument;
import de.prinevex.npc.plugin.commands.arguments.Vec3Argument;
import de.prinevex.npc.plugin.manager.PathManager;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg;
import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.builder.LiteralArgumentBuilder.literal;
import static com.mojang.brigadier.builder.RequiredArgumentBuilder.argument;
import static de.prinevex.npc.plugin.manager.LocalizationManager.get;

/**
 * Holds only static members; pathCommand is the entry point and the rest are helpers reached from
 * its executors and suggestion providers.
 */
public class PathCommand
{
    // Bit flags marking which optional create arguments were already added
    private static final int FLAG_PATHFINDER = 1;
    /**
     * Each flag is a distinct power of two, so they can be ORed into one state without overlap;
     * for example 1 | 4 = 5 means the pathfinder and diagonal arguments are already on the current
     * route.
     */
    private static final int FLAG_MAX_ITERATIONS = 2;
    private static final int FLAG_DIAGONAL = 4;

    /**
     * Returns the unbuilt "path" literal so a caller can attach it under its own root node. The
     * requires predicate on this root makes the whole subtree unreachable for non-player senders,
     * which is what lets every executor below cast the sender to Player without a check.
     */
    public static ArgumentBuilder<Object, ?> pathCommand()
    {
        // Each branch follows the same pattern: unwrap the source, look up the player's
        // PathManager, call one manager method and pick a localized message from its result. Every
        // executor returns 1.
        return literal("path")
                .requires(o -> new WrappedCommandSourceStack(o).getBukkitSender() instanceof Player)

                .then(literal("point")
                        .then(literal("add")
                                .then(argument("index", integer(0))
                                        .suggests(PathCommand::pathPointIndexSuggestions)
                                        .executes(ctx -> {
                                            // The index argument is bounded at 0 by integer(0).
                                            // The point is the player's own location, including
                                            // yaw and pitch.
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                            // Reads the value parsed for the "index" node; its
                                            // suggestions come from pathPointIndexSuggestions,
                                            // which only offers indices that already exist.
                                            int index = getInteger(ctx, "index");
                                            addPoint(player, index, player.getLocation());
                                            return 1;
                                        })
                                )
                                .executes(ctx -> {
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    // Without an index, -1 is passed. addPoint uses -1 to choose
                                    // the message without an index, and addPathPoint decides where
                                    // the point goes.
                                    addPoint(player, -1, player.getLocation());
                                    return 1;
                                })
                                .then(argument("location", Vec3Argument.vec3())
                                        .then(argument("rotation", RotationArgument.rotation())
                                                .then(argument("index", integer(0))
                                                        .suggests(PathCommand::pathPointIndexSuggestions)
                                                        .executes(ctx -> {
                                                            // The explicit-location form builds the Location
                                                            // from parsed arguments instead of the player's
                                                            // position, but still uses the player's world.
                                                            WrappedCommandSourceStack sourceStack = new WrappedCommandSourceStack(ctx.getSource());
                                                            Player player = (Player) sourceStack.getBukkitSender();
                                                            WrappedVec3D wrappedVec3D = Vec3Argument.getVec3(ctx, "location");
                                                            // The parsed rotation is resolved against the
                                                            // command source before use, so it yields concrete
                                                            // yaw and pitch values for the Location.
                                                            WrappedVec2F wrappedVec2F = RotationArgument.getRotation(ctx, "rotation").getRotation(sourceStack);
                                                            int index = getInteger(ctx, "index");
                                                            // Bukkit's Location constructor takes yaw before
                                                            // pitch, matching the order read from the rotation
                                                            // argument.
                                                            Location location = new Location(player.getWorld(),
                                                                    wrappedVec3D.getX(), wrappedVec3D.getY(), wrappedVec3D.getZ(),
                                                                    wrappedVec2F.getYaw(), wrappedVec2F.getPitch());
                                                            // Same insertion as the index form at the current
                                                            // position, only with the typed coordinates and
                                                            // rotation.
                                                            addPoint(player, index, location);
                                                            return 1;
                                                        })
                                                )
                                                .executes(ctx -> {
                                                    WrappedCommandSourceStack sourceStack = new WrappedCommandSourceStack(ctx.getSource());
                                                    Player player = (Player) sourceStack.getBukkitSender();
                                                    WrappedVec3D wrappedVec3D = Vec3Argument.getVec3(ctx, "location");
                                                    WrappedVec2F wrappedVec2F = RotationArgument.getRotation(ctx, "rotation").getRotation(sourceStack);
                                                    // Identical to the indexed form above except that no
                                                    // index is parsed, so -1 is passed on.
                                                    Location location = new Location(player.getWorld(), wrappedVec3D.getX(), wrappedVec3D.getY(), wrappedVec3D.getZ(),
                                                            wrappedVec2F.getYaw(), wrappedVec2F.getPitch());
                                                    // -1 again selects the message without an index
                                                    // inside addPoint.
                                                    addPoint(player, -1, location);
                                                    return 1;
                                                })
                                        )
                                )
                        )
                        .then(literal("remove")
                                .then(argument("index", integer(0))
                                        .suggests(PathCommand::pathPointIndexSuggestions)
                                        .executes(ctx -> {
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                            // removePathPoint(int) reports through its boolean
                                            // whether a point was removed; the index is echoed in
                                            // both messages.
                                            PathManager manager = PathManager.getInstance(player);
                                            int index = getInteger(ctx, "index");
                                            // A false result sends the failure message naming the
                                            // requested index.
                                            if(manager.removePathPoint(index))
                                                LocalizedMessage.sendMessage(player, "command.path.point.remove.success.index", true, index);
                                            else
                                                LocalizedMessage.sendMessage(player, "command.path.point.remove.fail.index", true, index);
                                            // Returns 1 even when removal fails, so Brigadier
                                            // counts the command as run either way.
                                            return 1;
                                        })
                                )
                                .then(argument("location", Vec3Argument.vec3())
                                        .suggests((context, builder) -> {
                                            // Suggests stored points as "x y z" strings so a point
                                            // can be picked for removal by location.
                                            Player player = (Player) new WrappedCommandSourceStack(context.getSource()).getBukkitSender();
                                            // PathManager.getInstance may return null here; that
                                            // case is checked below before the points are used.
                                            PathManager manager = PathManager.getInstance(player);

                                            // With no manager or no points, an empty suggestion
                                            // set is returned.
                                            if(manager == null || manager.getPathPoints().isEmpty())
                                                return builder.buildFuture();

                                            // Each stored point becomes one candidate, filtered by
                                            // the text typed so far.
                                            for(Location loc : manager.getPathPoints()) {
                                                // Locale.ROOT forces a dot as decimal separator
                                                // whatever the server locale is; for example a point
                                                // at (1.5, 64, -3.25) gives "1.50 64.00 -3.25".
                                                String suggestion = String.format(Locale.ROOT, "%.2f %.2f %.2f", loc.getX(), loc.getY(), loc.getZ());

                                                // Matching is a case-insensitive prefix test; the
                                                // tooltip names the point's world, since the
                                                // coordinates alone do not show it.
                                                if(suggestion.toLowerCase().startsWith(builder.getRemainingLowerCase()))
                                                    builder.suggest(suggestion, new LiteralMessage("World: " + loc.getWorld().getName()));
                                            }

                                            // Completes immediately; all suggestions are computed
                                            // synchronously above.
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            // Removal by location; the delete buttons from
                                            // showPointsList send each point's full-precision
                                            // coordinates to this branch.
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                            PathManager manager = PathManager.getInstance(player);
                                            WrappedVec3D location = Vec3Argument.getVec3(ctx, "location");
                                            // The probe Location has the player's world and no yaw
                                            // or pitch; which stored point it matches is decided
                                            // by removePathPoint(Location).
                                            if(manager.removePathPoint(new Location(player.getWorld(), location.getX(), location.getY(), location.getZ())))
                                                LocalizedMessage.sendMessage(player, "command.path.point.remove.success.loc", true);
                                            else
                                                LocalizedMessage.sendMessage(player, "command.path.point.remove.fail.loc", true);
                                            // As with index removal, the result only changes which
                                            // message is sent.
                                            return 1;
                                        })
                                )
                                .executes(ctx -> {
                                    // With no argument, the last point is targeted.
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    PathManager manager = PathManager.getInstance(player);
                                    // For an empty list this index is -1; removePathPoint's result
                                    // then picks the message, and -1 appears in it.
                                    int index = manager.getPathPoints().size() - 1;
                                    // Same success/failure messaging as the explicit index form.
                                    if(manager.removePathPoint(index))
                                        LocalizedMessage.sendMessage(player, "command.path.point.remove.success.index", true, index);
                                    else
                                        LocalizedMessage.sendMessage(player, "command.path.point.remove.fail.index", true, index);
                                    return 1;
                                })
                        )
                        .then(literal("list")
                                .then(argument("page", integer(1))
                                        .executes(ctx -> {
                                            // The page argument is at least 1 by integer(1);
                                            // showPointsList clamps values above the last page.
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                            PathManager manager = PathManager.getInstance(player);
                                            showPointsList(player, manager.getPathPoints(), getInteger(ctx, "page"));
                                            return 1;
                                        })
                                )
                                .executes(ctx -> {
                                    // Bare "point list" shows the first page.
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    PathManager manager = PathManager.getInstance(player);
                                    // Page 1 always exists when there is at least one point; an
                                    // empty list is handled inside showPointsList.
                                    showPointsList(player, manager.getPathPoints(), 1);
                                    return 1;
                                })
                        )
                        .then(literal("clear")
                                .executes(ctx -> {
                                    // Clearing reports success unconditionally; clearPathPoints
                                    // returns nothing to check.
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    PathManager manager = PathManager.getInstance(player);
                                    manager.clearPathPoints();
                                    LocalizedMessage.sendMessage(player, "command.path.point.clear", true);
                                    return 1;
                                })
                        )
                )

                // /npc path create
                .then(literal("create")
                        .then(addPermutations(argument("name", StringArgumentType.string()), 0))
                        .executes(PathCommand::executeCreate)
                )

                // /npc path delete <name>
                .then(literal("delete")
                        .then(argument("name", StringArgumentType.string())
                                .suggests(PathCommand::pathNameSuggestions)
                                .executes(ctx -> {
                                    // Deletes a saved path by name, with names offered by
                                    // pathNameSuggestions.
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    PathManager manager = PathManager.getInstance(player);
                                    String name = StringArgumentType.getString(ctx, "name");
                                    // The existence check comes first so a missing name gets the
                                    // not-exists message and deletePath is called only for known
                                    // paths.
                                    if(manager.getPath(name).isEmpty())
                                    {
                                        LocalizedMessage.sendMessage(player, "command.path.not-exists", true, name);
                                        return 1;
                                    }
                                    // Deletion runs only after the check above.
                                    manager.deletePath(name);
                                    LocalizedMessage.sendMessage(player, "command.path.delete", true, name);
                                    return 1;
                                })))

                // /npc path list [page]
                .then(literal("list")
                        .then(argument("page", integer(1))
                                .executes(ctx -> {
                                    // getPaths supplies the map that showPathList pages through in
                                    // its iteration order.
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    PathManager manager = PathManager.getInstance(player);
                                    showPathList(player, manager.getPaths(), getInteger(ctx, "page"));
                                    return 1;
                                })
                        )
                        .executes(ctx -> {
                            // Without a page argument the first page is shown.
                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                            PathManager manager = PathManager.getInstance(player);
                            showPathList(player, manager.getPaths(), 1);
                            return 1;
                        })
                )

                // /npc path visualize [name|points]
                .then(literal("visualize")
                        .then(argument("name", StringArgumentType.string())
                                .suggests(PathCommand::pathNameSuggestions)
                                .executes(ctx -> {
                                    // Visualizes one saved path; the clickable buttons in
                                    // createPath and showPathList run this branch.
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    PathManager manager = PathManager.getInstance(player);

                                    String name = StringArgumentType.getString(ctx, "name");

                                    // Missing names get the not-exists message. For existing
                                    // paths, visualizePath's boolean chooses the message: true
                                    // sends the visualize message and false the hide message.
                                    manager.getPath(name).ifPresentOrElse(path -> {
                                        if(manager.visualizePath(path))
                                        {
                                            LocalizedMessage.sendMessage(player, "command.path.visualize", true, name);
                                        }
                                        else
                                        {
                                            LocalizedMessage.sendMessage(player, "command.path.hide", true, name);
                                        }
                                    }, () -> LocalizedMessage.sendMessage(player, "command.path.not-exists", true, name));

                                    return 1;
                                }))
                        .then(literal("points")
                                .executes(ctx -> {
                                    // Visualizes the unsaved point list rather than a named path.
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    PathManager manager = PathManager.getInstance(player);

                                    // An empty list is rejected before visualizePoints is called,
                                    // reusing the message sent for an empty point list.
                                    if(manager.getPathPoints().isEmpty())
                                    {
                                        LocalizedMessage.sendMessage(player, "command.path.point.empty", true);
                                        return 1;
                                    }

                                    // True from visualizePoints sends the visualize message and
                                    // false the hide message.
                                    if(manager.visualizePoints())
                                        LocalizedMessage.sendMessage(player, "command.path.point.visualize", true);
                                    else
                                        LocalizedMessage.sendMessage(player, "command.path.point.hide", true);
                                    return 1;
                                }))
                        // Without arguments all visualizations are hidden
                        .executes(ctx -> {
                            // Runs when "visualize" has no argument and hides whatever the player
                            // has shown.
                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                            PathManager manager = PathManager.getInstance(player);
                            // hideVisualizations returns a count, with -1 as its failure value.
                            long amount = manager.hideVisualizations();
                            // Any value other than -1, including 0, is reported as success with
                            // that count.
                            if(amount != -1)
                                LocalizedMessage.sendMessage(player, "command.path.hide-all.success", true, amount);
                            else
                                LocalizedMessage.sendMessage(player, "command.path.hide-all.fail", true);
                            return 1;
                        })
                )

                // /npc path record <start|stop>
                .then(literal("record")
                        .then(literal("start")
                                .executes(ctx -> {
                                    // Starts recording for this player; startRecording returns
                                    // false when recording is already running.
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    PathManager manager = PathManager.getInstance(player);
                                    if(manager.startRecording())
                                        LocalizedMessage.sendMessage(player, "command.path.record.start", true);
                                    else
                                        LocalizedMessage.sendMessage(player, "command.path.record.already", true);
                                    return 1;
                                }))
                        .then(literal("stop")
                                .executes(ctx -> {
                                    // stopRecording returns the recorded length in seconds, or -1
                                    // when no recording was started.
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    PathManager manager = PathManager.getInstance(player);
                                    // Kept as a long and passed straight into the stop message.
                                    long seconds = manager.stopRecording();
                                    if(seconds == -1)
                                        LocalizedMessage.sendMessage(player, "command.path.record.not-started", true);
                                    else
                                        LocalizedMessage.sendMessage(player, "command.path.record.stop", true, seconds);

                                    return 1;
                                }))
                )

                // /npc path test <name> [speed]
                .then(literal("test")
                        .then(argument("name", StringArgumentType.string())
                                .suggests(PathCommand::pathNameSuggestions)
                                .then(argument("speed", DoubleArgumentType.doubleArg(0, 1))
                                        .executes(ctx -> {
                                            // Test run with an explicit speed; doubleArg(0, 1)
                                            // limits the speed to the range 0 to 1 inclusive.
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                            PathManager manager = PathManager.getInstance(player);
                                            String name = StringArgumentType.getString(ctx, "name");
                                            // Read only in this branch; the branch without a speed
                                            // argument uses a fixed value instead.
                                            double speed = DoubleArgumentType.getDouble(ctx, "speed");

                                            // testPath's boolean chooses between the start and
                                            // stop messages; unknown names get not-exists.
                                            manager.getPath(name).ifPresentOrElse(path -> {
                                                if(manager.testPath(path, speed))
                                                    LocalizedMessage.sendMessage(player, "command.path.test.start", true, name);
                                                else
                                                    LocalizedMessage.sendMessage(player, "command.path.test.stop", true, name);

                                            }, () -> LocalizedMessage.sendMessage(player, "command.path.not-exists", true, name));

                                            return 1;
                                        })
                                )
                                .executes(ctx -> {
                                    // Same as above with no speed given.
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    PathManager manager = PathManager.getInstance(player);

                                    String name = StringArgumentType.getString(ctx, "name");

                                    manager.getPath(name).ifPresentOrElse(path -> {
                                        // 0.25 is the default speed when none is typed; it lies
                                        // within the range allowed by the speed argument.
                                        if(manager.testPath(path, 0.25))
                                            LocalizedMessage.sendMessage(player, "command.path.test.start", true, name);
                                        else
                                            LocalizedMessage.sendMessage(player, "command.path.test.stop", true, name);
                                    }, () -> LocalizedMessage.sendMessage(player, "command.path.not-exists", true, name));

                                    return 1;
                                })))

                // /npc path edit <name>
                .then(literal("edit")
                        .then(argument("name", StringArgumentType.string())
                                .suggests(PathCommand::pathNameSuggestions)
                                .executes(ctx -> {
                                    // Marks a saved path as the one being edited.
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    PathManager manager = PathManager.getInstance(player);
                                    String name = StringArgumentType.getString(ctx, "name");

                                    // An unknown name sends the not-found key here, while delete,
                                    // visualize and test use not-exists.
                                    if(manager.getPath(name).isEmpty())
                                    {
                                        LocalizedMessage.sendMessage(player, "command.path.not-found", true, name);
                                        return 1;
                                    }
                                    // The name set here is what executeCreate falls back to when
                                    // "create" has no name, and createPath lets that name be
                                    // overwritten.
                                    manager.editPath(name);
                                    LocalizedMessage.sendMessage(player, "command.path.edit.start", true, name);
                                    return 1;
                                })
                        )
                );
    }

    /**
     * Recursively adds permutations for pathfinder parameters to the Brigadier command builder.
     *
     * @param builder The builder to augment.
     * @param state   Integer flag representing which arguments have already been added.
     * @param <S>     The builder type.
     * @return The augmented builder for chaining.
     */
    private static <S extends ArgumentBuilder<Object, S>> S addPermutations(S builder, int state)
    {
        // Every node on the create branch gets the same executor, so the command can end after any
        // argument. executeCreate works out from the context which arguments were given.
        builder.executes(PathCommand::executeCreate);

        // A flag that is not yet set means that argument group may still follow on this route.
        // Starting from 0 under "name", all four children are added. Under maxIterations (state
        // 2), only the pathfinder literals and allowDiagonalMovement follow. After maxIterations
        // and then allowDiagonalMovement (state 6), only the pathfinder literals remain. So each
        // group appears at most once per route, in any order.
        if((state & FLAG_PATHFINDER) == 0)
        {
            // Both pathfinder literals share this state, so choosing either one blocks the other
            // further down the route.
            int nextState = state | FLAG_PATHFINDER;

            // a_star [maxIterations] [allowDiagonalMovement]
            LiteralArgumentBuilder<Object> aStar = literal("a_star");
            // The subtree is filled before then() is called because Brigadier's then() builds the
            // child node at once, and children added afterwards would not be part of the tree.
            addPermutations(aStar, nextState);
            builder.then(aStar);

            // bounding_box [gridStep] [maxIterations] [allowDiagonalMovement]
            LiteralArgumentBuilder<Object> boundingBox = literal("bounding_box");
            addPermutations(boundingBox, nextState);
            // gridStep may only follow bounding_box directly and is limited to 0.01 to 1.
            RequiredArgumentBuilder<Object, Double> gridStep = argument("gridStep", doubleArg(0.01, 1));
            // gridStep gets the same state as bounding_box itself, so it is optional: both the
            // literal and the argument can end the command or continue with the remaining
            // arguments.
            addPermutations(gridStep, nextState);
            boundingBox.then(gridStep);
            builder.then(boundingBox);
        }

        if((state & FLAG_MAX_ITERATIONS) == 0)
        {
            int nextState = state | FLAG_MAX_ITERATIONS;
            // maxIterations must be at least 1; when it is omitted, executeCreate uses 10000.
            RequiredArgumentBuilder<Object, Integer> maxIterations = argument("maxIterations", integer(1));
            addPermutations(maxIterations, nextState);
            builder.then(maxIterations);
        }

        if((state & FLAG_DIAGONAL) == 0)
        {
            int nextState = state | FLAG_DIAGONAL;
            // Brigadier's bool() accepts true or false; when omitted, executeCreate defaults to
            // true.
            RequiredArgumentBuilder<Object, Boolean> allowDiagonalMovement = argument("allowDiagonalMovement", BoolArgumentType.bool());
            addPermutations(allowDiagonalMovement, nextState);
            builder.then(allowDiagonalMovement);
        }

        // The same builder comes back so the call can sit inside a then() chain.
        return builder;
    }

    /**
     * Helper method to execute the path creation from the command context.
     */
    private static int executeCreate(CommandContext<Object> ctx)
    {
        // Shared by the bare "create" literal and every node made by addPermutations, so all
        // arguments are read as optional.
        Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

        // The name is absent only for bare "/npc path create"; every permutation route starts with
        // the name argument.
        String name = getOrDefault(ctx, "name", String.class, null);

        if(name == null)
        {
            PathManager manager = PathManager.getInstance(player);
            // Without a name, the path set by "edit" is used. If none is set, a message is sent
            // and 0 is returned to signal that nothing ran.
            name = manager.getEditingPath();
            if(name == null)
            {
                LocalizedMessage.sendMessage(player, "command.path.edit.null", true);
                return 0;
            }
        }

        // Unboxed straight into primitives; this works because both defaults are non-null.
        int maxIterations = getOrDefault(ctx, "maxIterations", Integer.class, 10000);
        boolean allowDiagonalMovement = getOrDefault(ctx, "allowDiagonalMovement", Boolean.class, true);

        // Literals carry no parsed value, so the chosen pathfinder is found by scanning the
        // matched nodes for the literal's name. A path called "a_star" does not trigger this,
        // since its node is named "name".
        boolean isAStar = ctx.getNodes().stream().anyMatch(n -> n.getNode().getName().equals("a_star"));
        boolean isBoundingBox = ctx.getNodes().stream().anyMatch(n -> n.getNode().getName().equals("bounding_box"));

        // If neither literal was used, the factory stays null and is passed on as is; createPath's
        // parameter is marked @Nullable.
        AbstractPathfinder.PathfinderFactory<?> factory = null;

        if(isAStar)
        {
            factory = AbstractPathfinder.PathfinderFactory.ASTAR;
        }
        else if(isBoundingBox)
        {
            // A typed gridStep builds a custom bounding-box factory; otherwise the BOUNDING_BOX
            // constant is used.
            Double gridStep = getOrDefault(ctx, "gridStep", Double.class, null);
            factory = gridStep != null ? AbstractPathfinder.PathfinderFactory.boundingBox(gridStep) : AbstractPathfinder.PathfinderFactory.BOUNDING_BOX;
        }

        // Errors are reported asynchronously through messages from createPath, so this method
        // returns 1 once creation has started.
        createPath(player, name, factory, maxIterations, allowDiagonalMovement);

        return 1;
    }

    /**
     * Safely retrieves an argument from the context or returns a default value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getOrDefault(CommandContext<Object> ctx, String name, Class<T> clazz, T defaultValue)
    {
        // Brigadier's getArgument throws IllegalArgumentException when no argument of that name
        // was parsed on this route, or when its type differs. Either case yields the default here.
        try
        {
            // clazz also sets the return type, so the caller's default must match it.
            return ctx.getArgument(name, clazz);
        }
        catch(IllegalArgumentException e)
        {
            return defaultValue;
        }
    }

    // Executes the path creation logic and sends feedback to the player.
    private static void createPath(@NotNull Player player, @NotNull String path, @Nullable AbstractPathfinder.PathfinderFactory<?> pathfinderFactory,
            int maxIterations, boolean allowDiagonalMovement)
    {
        // A name that already exists is refused unless it is the path being edited, which lets
        // "edit" followed by "create" replace that path.
        PathManager manager = PathManager.getInstance(player);
        if(manager.getPath(path).isPresent() && !path.equals(manager.getEditingPath()))
        {
            LocalizedMessage.sendMessage(player, "command.path.exists", true, path);
            return;
        }

        // The "creating" message goes out before the work starts, since the result arrives later.
        LocalizedMessage.sendMessage(player, "command.path.creating", true, path);
        // The timestamp is taken before createPath is called, so the reported time includes the
        // whole asynchronous creation.
        long time = System.nanoTime();

        // The success message is built only when the manager's future completes normally.
        manager.createPath(path, pathfinderFactory, maxIterations, allowDiagonalMovement)
                .thenRun(() -> {
                    BaseComponent prefix = TextComponent.fromLegacy(Prefix.PREFIX);
                    BaseComponent message = TextComponent.fromLegacy(get(player, "command.path.created", path));
                    // Elapsed nanoseconds become milliseconds; for example 1_534_000_000 ns gives
                    // 1534.0 ms, shown as "1.53s", and 850_000 ns gives 0.85 ms, shown as
                    // "0.85ms".
                    double nanos = System.nanoTime() - time;
                    double millis = nanos / 1_000_000.0;

                    // Durations under one second are shown in milliseconds and longer ones in
                    // seconds, both with two decimals.
                    String timeInfo = millis < 1000 ?
                            String.format("%.2fms", millis) :
                            String.format("%.2fs", millis / 1000.0);

                    BaseComponent time1 = TextComponent.fromLegacy(get(player, "command.path.created.time", timeInfo));
                    BaseComponent button = TextComponent.fromLegacy(get(player, "command.path.button.visualize"));
                    // Clicking the button runs the visualize branch for the new path.
                    button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/npc path visualize " + path));

                    // Prefix, message, time and button are joined into one component so the player
                    // receives them as a single chat line.
                    TextComponent fullMessage = new TextComponent(prefix);
                    fullMessage.addExtra(message);
                    fullMessage.addExtra(" ");
                    fullMessage.addExtra(time1);
                    fullMessage.addExtra(" ");
                    fullMessage.addExtra(button);

                    // spigot().sendMessage is needed here because the message carries a click
                    // event, which plain strings cannot hold.
                    player.spigot().sendMessage(fullMessage);
                })
                .exceptionally(throwable -> {
                    // A failure from the manager's future reaches this handler wrapped in
                    // CompletionException, a RuntimeException. Its cause holds the original error,
                    // whose message is shown. Throwables without a cause send no message.
                    if(throwable instanceof RuntimeException runtimeException && runtimeException.getCause() != null)
                        LocalizedMessage.sendMessage(player, "command.path.invalid", true, path, runtimeException.getCause().getMessage());
                    // exceptionally needs a value for the Void stage, so null completes the chain
                    // normally.
                    return null;
                });
    }

    /**
     * Provides tab-completion suggestions for existing path point indices.
     */
    @NotNull
    private static CompletableFuture<Suggestions> pathPointIndexSuggestions(@NotNull CommandContext<?> context, @NotNull SuggestionsBuilder builder)
    {
        // Offers every existing point index that starts with the typed text. For example, with 12
        // points and "1" typed, it suggests 1, 10 and 11.
        Player player = (Player) new WrappedCommandSourceStack(context.getSource()).getBukkitSender();
        PathManager manager = PathManager.getInstance(player);
        // No manager or no points gives an empty suggestion set.
        if(manager == null || manager.getPathPoints().isEmpty())
            return builder.buildFuture();

        // The range 0 to size-1 matches the indices that removal and insertion understand.
        for(int i = 0; i < manager.getPathPoints().size(); i++)
        {
            // The typed text is compared as a prefix of the decimal index.
            if(String.valueOf(i).startsWith(builder.getRemainingLowerCase()))
                builder.suggest(i);
        }

        return builder.buildFuture();
    }

    /**
     * Provides tab-completion suggestions for existing path names.
     */
    @NotNull
    private static CompletableFuture<Suggestions> pathNameSuggestions(@NotNull CommandContext<?> context, @NotNull SuggestionsBuilder builder)
    {
        // Offers saved path names for delete, visualize, test and edit.
        Player player = (Player) new WrappedCommandSourceStack(context.getSource()).getBukkitSender();
        PathManager manager = PathManager.getInstance(player);
        // Returns early with no suggestions when there is no manager or no saved path.
        if(manager == null || manager.getPathNames().isEmpty())
            return builder.buildFuture();

        for(String name : manager.getPathNames())
        {
            // Matching ignores case, but the name is suggested in its stored case.
            if(name.toLowerCase().startsWith(builder.getRemainingLowerCase()))
                builder.suggest(name);
        }

        return builder.buildFuture();
    }

    /**
     * Adds a point to the current path and provides feedback to the player.
     */
    private static void addPoint(@NotNull Player player, int index, @NotNull Location location)
    {
        // Both add forms of the command end here.
        PathManager manager = PathManager.getInstance(player);
        // The index is passed through unchanged, including the -1 sent when no index was given.
        manager.addPathPoint(location, index);

        // The location is formatted once and used in whichever message is sent.
        String formateLocation = formatLocation(location);

        // -1 is the no-index marker, so any other value is echoed back in the index message.
        if(index != -1)
            LocalizedMessage.sendMessage(player, "command.path.point.add.index", true, index, formateLocation);
        else
            LocalizedMessage.sendMessage(player, "command.path.point.add.loc", true, formateLocation);
    }

    /**
     * Formats a Location object into a readable string.
     */
    @NotNull
    private static String formatLocation(@NotNull Location location)
    {
        // Coordinates and rotation use one decimal with the JVM's default locale. For example,
        // world "world" at (12.34, 64, -3.5) with yaw 90 and pitch 0 gives "world: 12.3, 64.0,
        // -3.5 (90.0, 0.0)".
        return String.format("%s: %.1f, %.1f, %.1f (%.1f, %.1f)",
                location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    // Displays a paginated list of path points to the player.
    private static void showPointsList(@NotNull Player player, @NotNull List<Location> points, int page)
    {
        // Returning early on an empty list keeps total at 1 or more below; otherwise the page
        // would clamp to 0 and start would become -10.
        if(points.isEmpty())
        {
            LocalizedMessage.sendMessage(player, "command.path.point.empty", true);
            return;
        }

        final int perPage = 10;
        // Rounds up to whole pages; for example 23 points give ceil(2.3) = 3 pages.
        int total = (int) Math.ceil(points.size() / ((double) perPage));
        // Pages past the end are clamped. With 23 points, page 5 becomes 3, so start is 20 and end
        // is 23, and indices 20 to 22 are shown. Page 1 is the lowest, as the command's integer(1)
        // argument requires.
        if(page > total)
            page = total;

        int start = (page - 1) * perPage;
        int end = Math.min(start + perPage, points.size());

        // The header is sent without the prefix, unlike the other messages.
        LocalizedMessage.sendMessage(player, "command.path.point.list", false, page, total);

        for(int i = start; i < end; i++)
        {
            Location loc = points.get(i);
            // The shown number is the point's overall index, so it can be typed into "point remove
            // <index>". Coordinates are shown as block values, rounded down.
            String pointStr = String.format("§7[%d] §f%s: %d, %d, %d",
                    i, loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

            TextComponent line = new TextComponent(pointStr);

            // Add Delete Button
            BaseComponent deleteBtn = TextComponent.fromLegacy(get(player, "command.path.button.remove"));
            // The button sends the exact double coordinates to remove-by-location, not the rounded
            // block values shown in the line.
            deleteBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/npc path point remove " + loc.getX() + " " + loc.getY() + " " + loc.getZ()));
            line.addExtra(" ");
            line.addExtra(deleteBtn);

            // Each point is sent as its own chat line together with its button.
            player.spigot().sendMessage(line);
        }

        // Navigation
        TextComponent nav = new TextComponent("");
        // The previous button appears only above page 1, and next only below the last page, so
        // their click commands stay within the page range.
        if(page > 1)
        {
            TextComponent prev = new TextComponent(get(player, "pagination.prev") + " " + get(player, "previous"));
            prev.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(get(player, "pagination.prev.hover"))));
            prev.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/npc path point list " + (page - 1)));
            nav.addExtra(prev);
        }
        // The next button's text has a leading space so it sits apart from the previous button on
        // the same line.
        if(page < total)
        {
            TextComponent next = new TextComponent(" " + get(player, "next") + get(player, "pagination.next"));
            next.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(get(player, "pagination.next.hover"))));
            next.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/npc path point list " + (page + 1)));
            nav.addExtra(next);
        }

        // With a single page neither button is added, so no empty navigation line is sent.
        if(nav.getExtra() != null && !nav.getExtra().isEmpty())
            player.spigot().sendMessage(nav);
    }

    // Displays a paginated list of saved paths.
    private static void showPathList(@NotNull Player player, @NotNull Map<String, Path> paths, int page)
    {
        // Same empty handling as the point list, which also keeps total from being 0.
        if(paths.isEmpty())
        {
            LocalizedMessage.sendMessage(player, "command.path.empty", true);
            return;
        }

        final int perPage = 10;
        // Same paging arithmetic as showPointsList, ten paths per page.
        int total = (int) Math.ceil((double) paths.size() / perPage);
        if(page > total)
            page = total;

        int start = (page - 1) * perPage;
        int end = Math.min(start + perPage, paths.size());

        LocalizedMessage.sendMessage(player, "command.path.list", false, page, total);

        // The entries are copied into a list so a page can be sliced by position. Which paths land
        // on a page follows the iteration order of the map from getPaths.
        List<Map.Entry<String, Path>> entries = new ArrayList<>(paths.entrySet());

        for(int i = start; i < end; i++)
        {
            Map.Entry<String, Path> entry = entries.get(i);
            String path = entry.getKey();

            // The path name is shown white using a legacy color code.
            TextComponent line = new TextComponent("§f" + path);

            // Visualize
            BaseComponent visBtn = TextComponent.fromLegacy(get(player, "command.path.button.visualize"));
            // The visualize and delete buttons run the branches above with the path's name
            // appended.
            visBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/npc path visualize " + path));
            // Delete
            BaseComponent delBtn = TextComponent.fromLegacy(get(player, "command.path.button.delete"));
            delBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/npc path delete " + path));

            line.addExtra(" ");
            line.addExtra(visBtn);
            line.addExtra(" ");
            line.addExtra(delBtn);
            // One chat line per path, each with its own buttons.
            player.spigot().sendMessage(line);
        }

        // Navigation
        TextComponent nav = new TextComponent("");
        // The previous/next buttons mirror the point list but re-run "/npc path list".
        if(page > 1)
        {
            TextComponent prev = new TextComponent(get(player, "pagination.prev") + " " + get(player, "previous"));
            prev.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(get(player, "pagination.prev.hover"))));
            prev.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/npc path list " + (page - 1)));
            nav.addExtra(prev);
        }
        // No next button appears on the last page.
        if(page < total)
        {
            TextComponent next = new TextComponent(" " + get(player, "next") + get(player, "pagination.next"));
            next.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(get(player, "pagination.next.hover"))));
            next.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/npc path list " + (page + 1)));
            nav.addExtra(next);
        }

        // The navigation line is sent only when it holds at least one button.
        if(nav.getExtra() != null && !nav.getExtra().isEmpty())
            player.spigot().sendMessage(nav);
    }
}
