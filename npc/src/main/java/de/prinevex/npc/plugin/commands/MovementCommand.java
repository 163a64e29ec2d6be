/*
 * Builds the "movement" branch of the npc command, which records a player's movement, stores each
 * recording as a ".rec" file in one folder, and lists, describes, deletes or replays those files.
 * Recording starts and stops through subcommands or through two head items that swap each other in
 * the holder's hand. Stopping ends the recorder first and only then gets a name, either from the
 * command argument, from a dialog on 1.21.6 and later, or from a chat conversation on older
 * servers. Each name becomes "<name>.rec" under movementsFolder and must pass isInMovementsFolder
 * before that file is loaded, written or deleted. saveRecording is the only code here that writes
 * a file. It handles an existing file by asking a player to confirm or by refusing.
 */
package de.prinevex.npc.plugin.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.movement.MovementRecorder;
import de.prinevex.npc.api.movement.MovementRecording;
import de.prinevex.npc.api.movement.MovementReplayer;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.commands.arguments.EntityArgument;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.manager.PathManager;
import de.prinevex.npc.plugin.manager.TimeZoneManager;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.builder.SkullBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.mojang.brigadier.builder.LiteralArgumentBuilder.literal;
import static com.mojang.brigadier.builder.RequiredArgumentBuilder.argument;

public class MovementCommand
{
    /**
     * Root of all stored recordings; each recording sits directly in it as "<name>.rec", and every
     * subcommand builds its file path from this folder. It is resolved once, when the class loads,
     * from the plugin's data folder, so NpcPlugin.plugin must already be set when this class is
     * first used.
     */
    public static final File movementsFolder = new File(NpcPlugin.plugin.getDataFolder(), "movements");

    /**
     * Shared by the details output and the suggestion tooltips. Month names are always English
     * abbreviations and hours use a 24-hour clock, whatever the viewer's locale; the time zone is
     * picked per viewer where the formatter is used.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("MMM d yyyy HH:mm:ss", Locale.ENGLISH);

    /**
     * Built per player so the item name is localized for whoever receives it. Its click handler
     * cancels the interaction and starts recording the clicking player as both sender and target.
     * It then replaces the held slot with the stop item, so that slot toggles between the two
     * items.
     */
    private static final Function<Player, ItemStack> START_RECORD_ITEM = player -> SkullBuilder.LIME_FORWARD.setName(LocalizationManager.get(player, "command.movement.item.start")).setInteractHandler(playerInteractEvent ->
    {
        playerInteractEvent.setCancelled(true);
        startRecording(playerInteractEvent.getPlayer(), playerInteractEvent.getPlayer());
        // STOP_RECORD_ITEM is qualified with the class name because a simple name would be an
        // illegal forward reference to a static field declared further down; the lambda only reads
        // the field when clicked, after both fields are set.
        playerInteractEvent.getPlayer().getInventory().setItem(playerInteractEvent.getPlayer().getInventory().getHeldItemSlot(), MovementCommand.STOP_RECORD_ITEM.apply(playerInteractEvent.getPlayer()));
    }).build();

    /**
     * Counterpart of START_RECORD_ITEM. It stops with a null name, which makes stopRecording ask
     * the player for a name through a dialog or a chat conversation, and then puts a fresh start
     * item back into the held slot. The slot is swapped even when the player was not recording, in
     * which case stopRecording only reports that.
     */
    private static Function<Player, ItemStack> STOP_RECORD_ITEM = player -> SkullBuilder.RED_X.setName(LocalizationManager.get(player, "command.movement.item.stop")).setInteractHandler(playerInteractEvent ->
    {
        playerInteractEvent.setCancelled(true);
        stopRecording(playerInteractEvent.getPlayer(), playerInteractEvent.getPlayer(), null, false);
        playerInteractEvent.getPlayer().getInventory().setItem(playerInteractEvent.getPlayer().getInventory().getHeldItemSlot(), START_RECORD_ITEM.apply(playerInteractEvent.getPlayer()));
    }).build();

    /**
     * Shows the naming dialog for a recording that has already been taken off the recorder, so the
     * recording lives only in this chain of callbacks until saveRecording writes it. input
     * pre-fills the text field and error is shown with it; after a bad name the method calls
     * itself to redisplay the dialog with a new error.
     */
    private static void saveRecordingDialog(@NotNull Player player, @NotNull MovementRecording recording, @Nullable String input, @Nullable String error)
    {
        DialogMenu.defaultErrorDialog(player, input, error, p ->
        {
            // The back action opens a confirmation. Its first handler reopens this naming dialog
            // with the same error and an empty field. The confirming handler is empty, so
            // confirming leaves the recording unsaved.
            DialogMenu.confirmDialog(p, LocalizationManager.get(p, "command.movement.recording.save.confirm.title"), LocalizationManager.get(p, "command.movement.recording.save.confirm.message"),
                    p2 -> saveRecordingDialog(p2, recording, null, error), (p2, b) ->
                    {
                    }, LocalizationManager.get(p, "misc.confirm"), LocalizationManager.get(p, "misc.cancel"));
        }, (p, s) ->
        {
            // Validate name
            if(s.isBlank())
            {
                // A blank name reopens the dialog with an empty field and the empty-name error;
                // nothing is saved.
                saveRecordingDialog(player, recording, null, LocalizationManager.get(player, "command.movement.recording.name.empty"));
                return;
            }

            // Check if path with same name exists
            if(PathManager.getInstance(p).getPath(s).isPresent())
            {
                // A recording may not share its name with an existing path. The typed name is
                // passed back so the player can edit it rather than retype it.
                saveRecordingDialog(p, recording, s, LocalizationManager.get(p, "command.movement.recording.name.path-exists"));
                return;
            }
            // Passing false means an existing file of this name is not replaced silently;
            // saveRecording then shows its overwrite confirmation, since this dialog only runs on
            // servers that support dialogs.
            MovementCommand.saveRecording(p, recording, s, false);
        }, LocalizationManager.get(player, "command.movement.recording.prompt"), LocalizationManager.get(player, "misc.ok"), LocalizationManager.get(player, "misc.back"), LocalizationManager.get(player, "command.movement.recording.title"));
    }

    /**
     * Brigadier command tree: "/npc movement" and its subcommands
     * (record, delete, details, list, play).
     */
    public static ArgumentBuilder<Object, ?> movementCommand()
    {
        // Each executes lambda sits at the node where an argument list ends, so the shorter forms
        // fill defaults: overwrite false, speed 1, and the sender as the recorded or watching
        // player.
        return literal("movement")
                // give record items
                .then(literal("record").then(literal("start").then(argument("player", EntityArgument.player())
                        .executes(ctx ->
                        {
                            // Recording another player: the chosen player is recorded while the
                            // sender receives the messages and sounds, so the sender need not be a
                            // player here.
                            var sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

                            Player target = EntityArgument.getPlayer(ctx, "player");
                            MovementCommand.startRecording(sender, target);
                            return Command.SINGLE_SUCCESS;
                        }))
                                .executes(ctx ->
                                {
                                    // With no player argument the sender records itself; the cast
                                    // requires the sender to be a player.
                                    Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    MovementCommand.startRecording(player, player);
                                    return Command.SINGLE_SUCCESS;
                                }))
                        // stop command
                        .then(literal("stop").then(argument("name", StringArgumentType.string()).then(argument("overwrite", BoolArgumentType.bool())
                                        .executes(ctx ->
                                        {
                                            // Stopping through the command always supplies a name,
                                            // so this path never opens a dialog or conversation.
                                            // With overwrite false, an existing file is handled by
                                            // saveRecording's confirmation or message.
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                            String name = StringArgumentType.getString(ctx, "name");
                                            boolean overwrite = BoolArgumentType.getBool(ctx, "overwrite");
                                            MovementCommand.stopRecording(player, player, name, overwrite);
                                            return Command.SINGLE_SUCCESS;
                                        }))
                                        .executes(ctx ->
                                        {
                                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                            String name = StringArgumentType.getString(ctx, "name");
                                            MovementCommand.stopRecording(player, player, name, false);
                                            return Command.SINGLE_SUCCESS;
                                        }))
                                .then(argument("player", EntityArgument.player()).then(argument("name", StringArgumentType.string()).then(argument("overwrite", BoolArgumentType.bool())
                                        .executes(ctx ->
                                        {
                                            // The sender stops another player's recording; the
                                            // file is named by the argument and all feedback goes
                                            // to the sender.
                                            var sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                            Player target = EntityArgument.getPlayer(ctx, "player");
                                            String name = StringArgumentType.getString(ctx, "name");
                                            boolean overwrite = BoolArgumentType.getBool(ctx, "overwrite");
                                            MovementCommand.stopRecording(sender, target, name, overwrite);
                                            return Command.SINGLE_SUCCESS;
                                        }))
                                        .executes(ctx ->
                                        {
                                            var sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                            Player target = EntityArgument.getPlayer(ctx, "player");
                                            String name = StringArgumentType.getString(ctx, "name");
                                            MovementCommand.stopRecording(sender, target, name, false);
                                            return Command.SINGLE_SUCCESS;
                                        }))))
                        // give items
                        .executes(ctx ->
                        {
                            // Plain "record" only hands out the start item; recording begins when
                            // the player uses it.
                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                            player.getInventory().addItem(START_RECORD_ITEM.apply(player));
                            return Command.SINGLE_SUCCESS;
                        }))
                // delete command
                .then(literal("delete").then(argument("name", StringArgumentType.string()).suggests(MovementCommand::storedRecordingSuggestions).executes(ctx ->
                {
                    CommandSender sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                    String fileName = StringArgumentType.getString(ctx, "name");
                    // The file is the argument plus ".rec", so "walk" deletes "walk.rec".
                    File file = new File(movementsFolder, fileName + ".rec");
                    // Evaluated in order with short-circuiting: a name that leaves the folder is
                    // rejected before its existence is checked, then a missing file, then a failed
                    // delete. All three give the same failure message and result 0.
                    if(isInMovementsFolder(file) && file.exists() && file.delete())
                    {
                        // The message uses file.getName(), so it shows the name with its ".rec"
                        // ending.
                        LocalizedMessage.sendMessage(sender, "command.movement.recording.deleted.success", true, file.getName());
                        if(sender instanceof Player player)
                            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
                        return Command.SINGLE_SUCCESS;
                    }
                    LocalizedMessage.sendMessage(sender, "command.movement.recording.delete.failed", true, file.getName());
                    if(sender instanceof Player player)
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                    return 0;
                })))
                // list command
                .then(literal("list").requires(o -> new WrappedCommandSourceStack(o).getBukkitSender() instanceof Player).then(argument("page", IntegerArgumentType.integer(1)).executes(ctx ->
                        {
                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                            // Brigadier already rejects pages below 1; pages above the last are
                            // clamped further down.
                            int page = IntegerArgumentType.getInteger(ctx, "page");
                            int perPage = 10;

                            // A missing folder, an unreadable listing (null from listFiles), an
                            // empty folder and a folder without .rec files all end with the same
                            // "none" message.
                            if(!MovementCommand.movementsFolder.exists())
                            {
                                LocalizedMessage.sendMessage(player, "command.movement.list.none", true);
                                return Command.SINGLE_SUCCESS;
                            }

                            File[] files = MovementCommand.movementsFolder.listFiles();

                            if(files == null || files.length == 0)
                            {
                                LocalizedMessage.sendMessage(player, "command.movement.list.none", true);
                                return Command.SINGLE_SUCCESS;
                            }

                            // Filter only .rec files
                            List<File> recordingFiles = new ArrayList<>();
                            // listFiles returns names in no guaranteed order, so the order, and
                            // with it which files land on which page, depends on the file system.
                            for(File f : files)
                                if(f.getName().endsWith(".rec") && f.isFile())
                                    recordingFiles.add(f);

                            if(recordingFiles.isEmpty())
                            {
                                LocalizedMessage.sendMessage(player, "command.movement.list.none", true);
                                return Command.SINGLE_SUCCESS;
                            }

                            // Example: 23 recordings give ceil(23 / 10) = 3 pages; a requested
                            // page 5 is clamped to 3, so start = 20 and end = min(30, 23) = 23,
                            // showing the last three files. recordingFiles is not empty here, so
                            // totalPages is at least 1 and the clamp range is valid.
                            int totalPages = (int) Math.ceil((double) recordingFiles.size() / perPage);
                            page = Math.clamp(page, 1, totalPages);

                            int start = (page - 1) * perPage;
                            int end = Math.min(start + perPage, recordingFiles.size());
                            List<File> subList = recordingFiles.subList(start, end);

                            player.sendMessage(LocalizationManager.get(player, "command.movement.list.header", page, totalPages));

                            for(File f : subList)
                            {
                                // Drops the four characters of ".rec", which the filter above
                                // guarantees, so "walk.rec" is listed as "walk".
                                String name = f.getName().substring(0, f.getName().length() - 4);

                                TextComponent text = new TextComponent("- " + name);
                                text.setColor(ChatColor.GRAY);

                                TextComponent playBtn = new TextComponent(LocalizationManager.get(player, "command.movement.list.button.play"));
                                // Each button re-runs a subcommand with the name, quoted when needed, so play,
                                // delete and details resolve the same file.
                                playBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/npc movement play " + StringArgumentType.escapeIfRequired(name)));
                                playBtn.setColor(ChatColor.GREEN);

                                TextComponent delBtn = new TextComponent(LocalizationManager.get(player, "command.movement.list.button.delete"));
                                delBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/npc movement delete " + StringArgumentType.escapeIfRequired(name)));
                                delBtn.setColor(ChatColor.RED);

                                TextComponent detailsBtn = new TextComponent(LocalizationManager.get(player, "command.movement.list.button.details"));
                                detailsBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/npc movement details " + StringArgumentType.escapeIfRequired(name)));
                                detailsBtn.setColor(ChatColor.AQUA);

                                // The buttons are children of the name component, separated by
                                // single spaces, so each recording is sent as one chat line.
                                text.addExtra(" ");
                                text.addExtra(playBtn);
                                text.addExtra(" ");
                                text.addExtra(delBtn);
                                text.addExtra(" ");
                                text.addExtra(detailsBtn);

                                player.spigot().sendMessage(text);
                            }

                            // navigation
                            TextComponent nav = new TextComponent();
                            // The previous link only appears after page 1 and the next link only
                            // before the last page; with a single page the nav component stays
                            // empty.
                            if(page > 1)
                            {
                                TextComponent prev = new TextComponent(LocalizationManager.get(player, "misc.pagination.prev") + " " + LocalizationManager.get(player, "misc.previous"));
                                prev.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(LocalizationManager.get(player, "misc.pagination.prev.hover"))));
                                prev.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/npc movement list " + (page - 1)));
                                nav.addExtra(prev);
                            }
                            if(page < totalPages)
                            {
                                // A separator is added only when a previous link is already
                                // present, so a lone next link starts with just its own leading
                                // space.
                                if(nav.getExtra() != null && !nav.getExtra().isEmpty())
                                    nav.addExtra(" ");
                                TextComponent next = new TextComponent(" " + LocalizationManager.get(player, "misc.next") + LocalizationManager.get(player, "misc.pagination.next"));
                                next.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(LocalizationManager.get(player, "misc.pagination.next.hover"))));
                                // The links rerun list with the neighbouring page number, which
                                // stays within 1 to totalPages because page was clamped above.
                                next.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/npc movement list " + (page + 1)));
                                nav.addExtra(next);
                            }

                            player.spigot().sendMessage(nav);

                            return Command.SINGLE_SUCCESS;
                        }))
                        .executes(ctx ->
                        {
                            Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                            // Without a page, the command reruns itself as page 1 through the
                            // player's own command dispatch, so the page branch holds all the
                            // rendering code.
                            player.performCommand("npc movement list 1");
                            return Command.SINGLE_SUCCESS;
                        }))
                // details command
                .then(literal("details").then(argument("name", StringArgumentType.string()).suggests(MovementCommand::storedRecordingSuggestions).executes(ctx ->
                {
                    CommandSender sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                    String fileName = StringArgumentType.getString(ctx, "name");
                    // Same name-to-file rule as delete; a name outside the folder and a missing
                    // file both report not-found with result 0.
                    File file = new File(movementsFolder, fileName + ".rec");

                    if(!isInMovementsFolder(file) || !file.exists())
                    {
                        LocalizedMessage.sendMessage(sender, "command.movement.details.not-found", true, fileName);
                        if(sender instanceof Player p)
                            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                        return 0;
                    }

                    try
                    {
                        // A file that exists but fails to load falls into the catch below and is
                        // reported as not-found, just like a missing file.
                        MovementRecording recording = MovementRecording.loadFromFile(file);

                        // Times are shown in the player's zone when TimeZoneManager has one,
                        // otherwise in the server's default zone; non-player senders always get
                        // the server zone.
                        var zone = sender instanceof Player player ? TimeZoneManager.getTimeZone(player).orElse(ZoneId.systemDefault()) : ZoneId.systemDefault();

                        // startTime and endTime are read as epoch milliseconds and converted to
                        // wall-clock time in the chosen zone.
                        LocalDateTime startDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(recording.startTime()), zone);
                        String formattedStart = startDateTime.format(FORMATTER);

                        LocalDateTime endDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(recording.endTime()), zone);
                        String formattedEnd = endDateTime.format(FORMATTER);

                        LocalizedMessage.sendMessage(sender, "command.movement.details.header", true, fileName);
                        LocalizedMessage.sendMessage(sender, "command.movement.details.session-id", false, recording.sessionId());
                        LocalizedMessage.sendMessage(sender, "command.movement.details.player-uuid", false, recording.playerUUID());
                        LocalizedMessage.sendMessage(sender, "command.movement.details.start-time", false, formattedStart);
                        LocalizedMessage.sendMessage(sender, "command.movement.details.end-time", false, formattedEnd);
                        // The duration goes through formatDuration, so it appears as, for example,
                        // "2m 5.432s" rather than raw milliseconds.
                        LocalizedMessage.sendMessage(sender, "command.movement.details.duration", false, formatDuration(recording.getDuration()));
                        LocalizedMessage.sendMessage(sender, "command.movement.details.interval", false, recording.intervalTicks());
                        LocalizedMessage.sendMessage(sender, "command.movement.details.movements-count", false, recording.getMovementCount());

                        if(sender instanceof Player p)
                        {
                            p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1.2f);
                        }
                        return Command.SINGLE_SUCCESS;
                    }
                    catch(IOException e)
                    {
                        LocalizedMessage.sendMessage(sender, "command.movement.details.not-found", true, fileName);
                        if(sender instanceof Player p)
                            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                        return 0;
                    }
                })))
                // play command
                .then(literal("play").then(argument("name", StringArgumentType.string()).suggests(MovementCommand::storedRecordingSuggestions)
                        .then(argument("speed", DoubleArgumentType.doubleArg(0.01, 100))
                                .executes(ctx ->
                                {
                                    CommandSender sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    String fileName = StringArgumentType.getString(ctx, "name");
                                    double speed = DoubleArgumentType.getDouble(ctx, "speed");

                                    // Without a target, the sender is the one who sees the replay,
                                    // so a non-player sender is refused with result 0.
                                    if(sender instanceof Player player) return MovementCommand.playRecording(player, player, fileName, speed);
                                    LocalizedMessage.sendMessage(sender, "command.execute.player-only", true);
                                    return 0;
                                }))
                        .then(argument("target", EntityArgument.player())
                                .then(argument("speed", DoubleArgumentType.doubleArg(0.01, 100))
                                        .executes(ctx ->
                                        {
                                            CommandSender sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                            String fileName = StringArgumentType.getString(ctx, "name");
                                            Player target = EntityArgument.getPlayer(ctx, "target");
                                            double speed = DoubleArgumentType.getDouble(ctx, "speed");
                                            // With a target, any sender can start a replay for
                                            // that player; the sender still receives the messages
                                            // and sounds.
                                            return MovementCommand.playRecording(sender, target, fileName, speed);
                                        }))
                                .executes(ctx ->
                                {
                                    CommandSender sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                                    String fileName = StringArgumentType.getString(ctx, "name");
                                    Player target = EntityArgument.getPlayer(ctx, "target");
                                    return MovementCommand.playRecording(sender, target, fileName, 1);
                                }))
                        .executes(ctx ->
                        {
                            CommandSender sender = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
                            String fileName = StringArgumentType.getString(ctx, "name");
                            if(sender instanceof Player player) return MovementCommand.playRecording(player, player, fileName, 1);
                            LocalizedMessage.sendMessage(sender, "command.execute.player-only", true);
                            return 0;
                        })));
    }

    /**
     * Replays "<fileName>.rec" for target at the given speed. It returns 0 when the file is
     * outside the folder, missing or fails to load. It returns SINGLE_SUCCESS as soon as the
     * replay has been started, which is before the replay ends.
     */
    private static int playRecording(@NotNull CommandSender sender, @NotNull Player target, @NotNull String fileName, double speed)
    {
        File file = new File(MovementCommand.movementsFolder, fileName + ".rec");
        if(!isInMovementsFolder(file) || !file.exists())
        {
            LocalizedMessage.sendMessage(sender, "command.movement.recording.notFound", true, file.getName());

            if(sender instanceof Player player)
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);

            return 0;
        }
        try
        {
            // Starte Wiedergabe als NPC
            MovementRecording recording = MovementRecording.loadFromFile(file);
            // The world comes from the target, not from the file, so the replay appears in
            // whichever world the target is in, starting at the recording's first position.
            NPC npc = new NPC(recording.getFirstMovement().toLocation(target.getWorld()));

            // The callback runs when the replayer reports a result. Only ERROR tells the sender
            // anything, while every result, ERROR included, deletes the NPC built for this replay.
            MovementReplayer.startReplay(npc, recording, speed, false, replayResult ->
            {
                if(replayResult == MovementReplayer.ReplayResult.ERROR)
                {
                    LocalizedMessage.sendMessage(sender, "command.movement.recording.played.error", true);

                    if(sender instanceof Player errorPlayer)
                        errorPlayer.playSound(errorPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                }

                try
                {
                    // Deleting here ties the NPC's lifetime to the replay; a failed delete is only
                    // printed when debug is enabled in the config.
                    npc.delete();
                }
                catch(IOException e)
                {
                    if(NpcApi.config.debug())
                        e.printStackTrace();
                }
            }, target);

            // Sent right after the replay starts, so this message means started, not finished; a
            // later ERROR adds a second message.
            LocalizedMessage.sendMessage(sender, "command.movement.recording.played.success", true, file.getName());

            if(sender instanceof Player player)
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);

            return Command.SINGLE_SUCCESS;
        }
        catch(IOException e)
        {
            // Loading comes before the NPC is built, so when loading fails no NPC exists yet and
            // there is nothing to clean up.
            LocalizedMessage.sendMessage(sender, "command.movement.recording.load.failed", true, file.getName());

            if(sender instanceof Player player)
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);

            return 0;
        }
    }

    /**
     * Starts movement recording for a player.
     *
     * @param sender The command sender.
     * @param target The player to record.
     */
    private static void startRecording(@NotNull CommandSender sender, @NotNull Player target)
    {
        // One recording per player: a second start is refused with a message and leaves the
        // running recording untouched.
        if(MovementRecorder.isRecording(target))
        {
            LocalizedMessage.sendMessage(sender, "command.movement.recording.already", true);

            if(sender instanceof Player player)
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);

            return;
        }

        MovementRecorder.startRecording(target, 1);

        // Feedback goes to the sender only; when another player is being recorded, that player is
        // not told here.
        LocalizedMessage.sendMessage(sender, "command.movement.recording.started", true);

        if(sender instanceof Player player)
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.2f);
    }

    /**
     * Stops movement recording for a player.
     *
     * @param sender         The command sender.
     * @param target         The player to stop recording for.
     * @param name           The name for the recording (can be {@code null} to prompt if applicable).
     * @param forceOverwrite Whether to overwrite an existing recording with the same name.
     */
    private static void stopRecording(@NotNull CommandSender sender, @NotNull Player target, @Nullable String name, boolean forceOverwrite)
    {
        // Stopping a player who is not recording only reports it; nothing is saved.
        if(!MovementRecorder.isRecording(target))
        {
            LocalizedMessage.sendMessage(sender, "command.movement.recording.not", true);

            if(sender instanceof Player player)
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);

            return;
        }

        // The recorder is stopped before a name is known. From here on the recording exists only
        // in this call and its callbacks; if naming is abandoned or times out, it is not saved.
        MovementRecording recording = MovementRecorder.stopRecording(target);

        // A null name from a player means asking for one. Servers older than 1.21.6 get a chat
        // conversation and newer ones get the dialog from saveRecordingDialog. A non-player
        // without a name falls through to the required-name message below.
        if(name == null && sender instanceof Player player)
        {
            if(Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
            {
                // Conversation fallback

                new ConversationManager(NpcPlugin.plugin).addConversationAbandonedListener(abandonedEvent ->
                {
                    if(abandonedEvent.gracefulExit())
                    {
                        Player p = (Player) abandonedEvent.getContext().getForWhom();
                        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 0.8f);
                    }
                    else
                    {
                        if(abandonedEvent.getContext().getForWhom() instanceof Player p)
                            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);

                        if(abandonedEvent.getCanceller() instanceof InactivityConversationCanceller)
                        {
                            LocalizedMessage.sendMessage((Player) abandonedEvent.getContext().getForWhom(), "command.movement.recording.timeout", true);
                        }
                        else
                        {
                            LocalizedMessage.sendMessage((Player) abandonedEvent.getContext().getForWhom(), "command.movement.recording.cancelled", true);
                        }
                    }
                }).withModality(false).withLocalEcho(false).thatExcludesNonPlayersWithMessage(Prefix.PREFIX + ChatColor.RED + "Only players can use this!").withTimeout(NpcApi.config.inputTime()).withEscapeSequence("cancel").withFirstPrompt(new StringPrompt()
                {
                    @NotNull
                    @Override
                    public String getPromptText(@NotNull ConversationContext context)
                    {
                        // Localized for the player who stopped the recording, who is also the
                        // player the conversation is built for.
                        return Prefix.PREFIX + LocalizationManager.get(player, "command.movement.recording.prompt") + "\n" + LocalizationManager.get(player, "misc.type.cancel");
                    }

                    @Nullable
                    @Override
                    public Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
                    {
                        // Null or blank input re-prompts with the empty-name message; the
                        // recording stays pending while the conversation runs.
                        if(input != null && !input.trim().isEmpty())
                        {
                            var player = (Player) context.getForWhom();

                            // Check if path with same name exists
                            if(PathManager.getInstance(player).getPath(input).isPresent())
                            {
                                LocalizedMessage.sendMessage((Player) context.getForWhom(), "command.movement.recording.name.path-exists", true);
                                return this;
                            }

                            // Without overwrite an existing recording asks again here, since this
                            // server cannot show the confirmation dialog.
                            if(!forceOverwrite && new File(movementsFolder, input + ".rec").exists())
                            {
                                LocalizedMessage.sendMessage(player, "command.movement.recording.exists", true, input);
                                return this;
                            }

                            // forceOverwrite is false on the item path, so this call writes only
                            // when no file of that name exists, which the check above has just
                            // confirmed.
                            MovementCommand.saveRecording(player, recording, input, forceOverwrite);
                            return Prompt.END_OF_CONVERSATION;
                        }

                        if(context.getForWhom() instanceof Player p)
                            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);

                        LocalizedMessage.sendMessage((Player) context.getForWhom(), "command.movement.recording.name.empty", true);

                        return this;
                    }
                }).buildConversation(player).begin();
                return;
            }
            else
            {
                // name is null here, so the dialog opens with an empty field and no error.
                MovementCommand.saveRecordingDialog(player, recording, name, null);
                return;
            }
        }

        if(name == null)
        {
            // With no player to ask, a missing name ends here, and the already stopped recording
            // is dropped.
            LocalizedMessage.sendMessage(sender, "command.movement.recording.name.required", true);
            return;
        }

        // Named stops, from either command form, go straight to saveRecording with the given
        // overwrite flag.
        MovementCommand.saveRecording(sender, recording, name, forceOverwrite);
    }

    /**
     * Saves a movement recording under the given name.
     *
     * @param sender         The command sender.
     * @param recording      The movement recording.
     * @param name           The name for the recording.
     * @param forceOverwrite Whether to overwrite an existing recording.
     */
    private static void saveRecording(@NotNull CommandSender sender, @NotNull MovementRecording recording, @NotNull String name, boolean forceOverwrite)
    {
        // mkdir creates only the movements folder itself, not missing parents. If it fails,
        // createNewFile below throws IOException and the save-failed message is sent.
        if(!movementsFolder.exists())
            movementsFolder.mkdir();

        File file = new File(movementsFolder, name + ".rec");

        // A name such as "../x" normalizes to a path outside the folder and is refused before
        // anything is created.
        if(!isInMovementsFolder(file))
        {
            LocalizedMessage.sendMessage(sender, "command.movement.recording.save.failed", true);

            if(sender instanceof Player player)
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return;
        }

        // Without force, a player is asked to confirm. Confirming calls this method again with
        // overwrite true, and the other choice reopens the name dialog pre-filled. Non-player
        // senders, and players on servers without dialogs, just get a message.
        if(file.exists() && !forceOverwrite)
        {
            if(sender instanceof Player player && !Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
            {
                DialogMenu.confirmDialog(player, LocalizationManager.get(player, "command.movement.recording.save.failed"), LocalizationManager.get(player, "command.movement.recording.exists.confirm"), p -> MovementCommand.saveRecordingDialog(player, recording, name, null), (p, s) -> MovementCommand.saveRecording(p, recording, name, true), LocalizationManager.get(player, "command.movement.recording.overwrite"), LocalizationManager.get(player, "command.movement.recording.cancel"));
            }
            else
            {
                LocalizedMessage.sendMessage(sender, "command.movement.recording.exists", true, name);
            }
            return;
        }

        try
        {
            // The file is created only when missing; on an overwrite the existing file is handed
            // to saveToFile as it is.
            if(!file.exists())
                file.createNewFile();

            recording.saveToFile(file);

            LocalizedMessage.sendMessage(sender, "command.movement.recording.saved", true, name);

            if(sender instanceof Player player)
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
        }
        catch(IOException e)
        {
            // Any IOException from creating or writing the file reports save-failed. The recording
            // is not stored anywhere in this class, so it cannot be saved again later.
            LocalizedMessage.sendMessage(sender, "command.movement.recording.save.failed", true);

            if(sender instanceof Player player)
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
        }
    }

    /**
     * Checks whether the given file lies inside the movements folder.
     */
    private static boolean isInMovementsFolder(@NotNull File file)
    {
        try
        {
            // Both paths are made absolute and normalized, so "." and ".." segments are resolved
            // before the prefix test. Example: name "../x" gives movements/../x.rec, which
            // normalizes to x.rec beside the movements folder, fails startsWith and returns false.
            // normalize works on the path text only and does not resolve symbolic links.
            Path base = movementsFolder.toPath().toAbsolutePath().normalize();
            Path path = file.toPath().toAbsolutePath().normalize();
            // startsWith compares whole path elements, so a sibling folder such as "movements2"
            // does not count as inside. The folder itself is excluded because it is not a
            // recording file.
            return path.startsWith(base) && !path.equals(base);
        }
        catch(InvalidPathException e)
        {
            // A name with characters the file system cannot represent makes toPath throw, and it
            // is treated as outside the folder.
            return false;
        }
    }

    /**
     * Suggests stored recording names for autocompletion.
     */
    @NotNull
    private static CompletableFuture<Suggestions> storedRecordingSuggestions(@NotNull CommandContext<?> ctx, @NotNull SuggestionsBuilder builder)
    {
        // A missing folder or an unreadable listing gives an empty suggestion list, not an error.
        if(!movementsFolder.exists())
            return builder.buildFuture();

        File[] files = movementsFolder.listFiles();
        if(files == null)
            return builder.buildFuture();

        // For a player sender the tooltip time uses that player's zone and locale. Other senders
        // get the server zone and the default language.
        Player player = new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender() instanceof Player p ? p : null;
        var zone = player != null ? TimeZoneManager.getTimeZone(player).orElse(ZoneId.systemDefault()) : ZoneId.systemDefault();

        for(File f : files)
        {
            // Same filter as list: only regular files ending in .rec are offered.
            if(!f.getName().endsWith(".rec") || !f.isFile())
                continue;

            // A file whose modification time cannot be read, for example one removed between
            // listing and reading, is skipped without a suggestion.
            try
            {
                FileTime fileTime = Files.getLastModifiedTime(f.toPath());
                LocalDateTime dateTime = fileTime.toInstant().atZone(zone).toLocalDateTime();

                String formatted = dateTime.format(FORMATTER);

                // The suggestion drops ".rec" so it matches the name argument that delete, details
                // and play expect; the tooltip shows the last-modified time in the viewer's zone.
                builder.suggest(f.getName().substring(0, f.getName().length() - 4), new LiteralMessage(LocalizationManager.get(player, "command.movement.tooltip.last-modified", formatted)));
            }
            catch(IOException e)
            {
            }
        }
        return builder.buildFuture();
    }

    /**
     * Formats a duration in milliseconds as a human-readable string.
     *
     * @param durationMs The duration in milliseconds.
     * @return the formatted duration.
     */
    @NotNull
    private static String formatDuration(long durationMs)
    {
        // Splits the milliseconds into whole seconds and a remainder that is always printed with
        // three digits. Examples: 5432 gives "5.432s"; 125432 gives 2 minutes and 5 seconds, "2m
        // 5.432s"; 3723004 gives 62 minutes, so 1 hour and 2 minutes, "1h 2m 3.004s".
        long seconds = durationMs / 1000;
        long milliseconds = durationMs % 1000;

        if(seconds < 60)
        {
            return String.format("%d.%03ds", seconds, milliseconds);
        }
        else
        {
            long minutes = seconds / 60;
            long remainingSeconds = seconds % 60;
            // Hours are the largest unit, so 90000000 ms, a day and an hour, shows as "25h 0m
            // 0.000s".
            if(minutes < 60)
            {
                return String.format("%dm %d.%03ds", minutes, remainingSeconds, milliseconds);
            }
            else
            {
                long hours = minutes / 60;
                long remainingMinutes = minutes % 60;
                return String.format("%dh %dm %d.%03ds", hours, remainingMinutes, remainingSeconds, milliseconds);
            }
        }
    }
}
