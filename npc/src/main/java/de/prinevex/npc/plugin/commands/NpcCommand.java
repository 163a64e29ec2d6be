/*
 * Builds one Brigadier tree under the literal npc and passes it to CommandManager, then looks the
 * finished node up in CommandManager.DISPATCHER to attach the execute branch, which needs that
 * node to exist first. Each handler gets the sender through WrappedCommandSourceStack and reads
 * its parsed arguments from the CommandContext. It then acts on shared static state: NPC objects
 * found through NpcManager, the editing set in EditManager, the live NpcApi.config and the
 * NpcManager.loadExceptions map. It answers with localized text and usually a sound. Config
 * setters assign the new value back to NpcApi.config before persisting it, and the exceptions
 * branch pages over the map and emits clickable chat rows that run commands in this same tree.
 * uuidSuggestions supplies tab completion for the UUID arguments, and checkPermission is a
 * separate static test for operator status or a permission node.
 */
package de.prinevex.npc.plugin.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.manager.NpcManager;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcName;
import de.prinevex.npc.api.scheduler.Tasks;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.commands.arguments.UUIDArgument;
import de.prinevex.npc.plugin.gui.NpcGUI;
import de.prinevex.npc.plugin.manager.CommandManager;
import de.prinevex.npc.plugin.manager.EditManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.UpdateChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Registers the /npc command suite and implements all subcommands.
 * <p>
 * The main {@link #register()} method wires the Brigadier command tree via {@link CommandManager},
 * including permissions, arguments, and suggestions. Each subcommand is implemented inline as a
 * lambda and may delegate to auxiliary builders (e.g., {@link PathCommand}).
 * <p>
 * Command table and behavior:
 * - create: Creates a new editable {@link NPC} at the command sender's location, saves it via
 * {@link NPC#save()}, shows it to all players, and sends success messages/sounds. Requires the
 * sender to be a Player.
 * - copy <uuid>: Duplicates an existing NPC by UUID at the sender's location and persists the
 * copy. Provides tab-completion for UUIDs.
 * - reload: Reloads the plugin.
 * - edit: Toggles edit mode for the sender (adds/removes from {@link EditManager}).
 * <p>
 * - tp <id>: Teleports the sender to the NPC with the specified UUID.
 * - tphere <id>: Moves the target NPC to the sender's location by replacing it with a new NPC
 * instance, then removes the original entry. Provides tab-completion for UUIDs.
 * - config ...: Sub-tree for runtime configuration values (reload, debug, avoid-command-check,
 * look-at-update-interval, input-time, auto-update, placeholder-timer, list). Values are stored in
 * {@link NpcApi#config} and persisted using {@link NpcPlugin#saveConfig}; numeric arguments must
 * be non-negative.
 * - list: Opens the NPC list GUI for the sender.
 * - version: Shows the plugin version and the name of the detected {@link Versions} entry.
 * - exceptions: Manages NPC load exceptions collected by {@link NpcManager}. Supports pagination
 * (via the argument-less `npc exceptions` redirecting to page 1), page navigation, printing the
 * stack-trace of a specific entry to the console, and deleting an exception entry and associated file.
 * - update: Triggers an immediate update check for the requesting player.
 * - path: Attaches the {@link PathCommand#pathCommand()} builder for path-related subcommands.
 * - create, edit, move, movement, variable, wait and execute: the sub-trees of {@link CreateCommand},
 * {@link EditCommand}, {@link MoveCommand}, {@link MovementCommand}, {@link VariableCommand},
 * {@link WaitCommand} and {@link NpcExecuteCommand}. Brigadier merges the create and edit nodes with
 * the ones above: their flags are added and their handlers run.
 * <p>
 * Feedback:
 * - Uses {@link LocalizedMessage} for consistent translated messages and {@link Prefix} where
 * appropriate, and plays short feedback sounds for key actions (create, copy, tp, edit toggle,
 * GUI open, etc.).
 * <p>
 * Permissions:
 * - All subcommands require the node "npc.admin" (enforced in the top-level requires filter).
 * - Additional checks restrict some branches to players (create, copy, edit, list).
 * <p>
 * Tab completion:
 * - copy, tp and tphere suggest the UUIDs of existing NPCs that start with the typed prefix.
 * <p>
 * Lifecycle:
 * - This class exposes a single static registration method.
 * - Command handlers assume a Bukkit Player sender; IO errors while saving are reported to the player.
 */
public class NpcCommand
{
	/**
	 * Registers the "npc" command into the command registry.
	 * Builds the root literal command, configures permissions, and adds all subcommands
	 * such as create, copy, reload, edit, teleport, configuration management, list views, exceptions
	 * handling, updating, and path-related utilities.
	 *
	 * Error handling:
	 * - Persisting newly created and copied NPCs is guarded by try/catch.
	 * - copy, tp and tphere report unknown UUIDs; tphere reports failures while moving the NPC.
	 *
	 * Sounds and localized messages provide feedback for common actions.
	 */
    public static void register()
    {
			        // Registriere eigentlichen NPC-Befehl
	    		        CommandManager.register(
	                        LiteralArgumentBuilder.<Object>literal("npc")
	                                              .requires(css -> new WrappedCommandSourceStack(css).getBukkitSender().hasPermission("npc.admin"))
	                                              .then(
                                                    LiteralArgumentBuilder.<Object>literal("create")
                                                                          .requires(css -> new WrappedCommandSourceStack(css).getBukkitSender() instanceof Player)
                                                                          .executes(ctx -> {
	                                                                          // The Player-only requires filter on this branch
	                                                                          // keeps non-player senders out, so this cast cannot
	                                                                          // fail here.
	                                                                          Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
	                                                                          // The position is read from the sender when the
	                                                                          // command runs, and the name starts as
	                                                                          // NpcName.empty(), so the create literal needs no
	                                                                          // argument of its own.
	                                                                          NPC npc = new NPC(player.getLocation(), NpcName.empty());
	                                                                          // The editable flag is set before save(), so it is
	                                                                          // already on the object when it is written.
	                                                                          npc.setEditable(true);

	                                                                          // Saving comes before showing. If save() throws, the
	                                                                          // NPC is never shown to other players and the
	                                                                          // handler returns 0, Brigadier's result for a
	                                                                          // command that did not succeed.
	                                                                          try
	                                                                          {
		                                                                          // Only this call is inside the try, and only
		                                                                          // IOException is caught. An exception of another
		                                                                          // type from save() is not handled by this block and
		                                                                          // leaves the handler without the fail message or
		                                                                          // sound.
		                                                                          npc.save();
	                                                                          }
	                                                                          catch (IOException e)
	                                                                          {
		                                                                          // The IO message is reported twice: to the player
		                                                                          // through the localized fail text, and to the plugin
		                                                                          // log at severe level.
		                                                                          LocalizedMessage.sendMessage(player, "command.create.fail", true, e.getMessage());
		                                                                          // VILLAGER_NO at volume and pitch 1 is the failure
		                                                                          // cue shared by the save, tp and tphere error paths.
		                                                                          // The unknown-UUID case of copy uses a low-pitched
		                                                                          // teleport sound instead.
		                                                                          player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
		                                                                          // The log line carries only getMessage(), not the
		                                                                          // stack trace, so the cause of the IOException has
		                                                                          // to be read from its message text alone.
		                                                                          NpcPlugin.plugin.getLogger().severe("Failed to save NPC on creation: " + e.getMessage());
		                                                                          // Returning 0 skips showNpcToAllPlayers and the
		                                                                          // success feedback below. Brigadier hands this
		                                                                          // number back as the command's result.
		                                                                          return 0;
	                                                                          }

	                                                                          // This is reached only after a successful save, so
	                                                                          // an NPC visible to players has always been written
	                                                                          // first.
	                                                                          npc.showNpcToAllPlayers();
	                                                                          // The success text takes no arguments, unlike tp and
	                                                                          // tphere, which pass the NPC's name. The player is
	                                                                          // told that an NPC was made but not its UUID.
	                                                                          LocalizedMessage.sendMessage(player, "command.create.success", true);
	                                                                          // A pitch of 1.2 plays the pickup sound slightly
	                                                                          // higher than its normal pitch of 1, so it differs
	                                                                          // from the failure cue used in the catch block.
	                                                                          player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
	                                                                          // 1 is the value that every successful handler in
	                                                                          // this tree returns.
	                                                                          return 1;
                                                                          })
                                              )
	                                              .then(LiteralArgumentBuilder.<Object>literal("copy")
	                                                                          .requires(css -> new WrappedCommandSourceStack(css).getBukkitSender() instanceof Player)
	                                                                          .then(RequiredArgumentBuilder.<Object,
			                                                                                  UUID>argument("uuid",
	                                                                                                        Var.unsafeCast(UUIDArgument.uuid()))
	                                                                                                       .suggests(NpcCommand::uuidSuggestions)
	                                                                                                       .executes(ctx -> {
		                                                                                                       // The copy literal has the same Player-only requires
		                                                                                                       // filter as create, so this cast also holds whenever
		                                                                                                       // the handler runs.
		                                                                                                       Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
		                                                                                                       // The name passed here must match "uuid", the
		                                                                                                       // argument name declared on this node. tp and tphere
		                                                                                                       // declare theirs as "id" and read it under that name
		                                                                                                       // instead.
		                                                                                                       UUID uuid = UUIDArgument.getUUID(ctx, "uuid");
		                                                                                                       // The supplier runs only when no NPC has this UUID.
		                                                                                                       // Its sound plays as a side effect before the
		                                                                                                       // CommandSyntaxException is returned and thrown;
		                                                                                                       // Brigadier then ends the command and reports the
		                                                                                                       // literal message to the sender.
		                                                                                                       NPC npc = NpcManager.fromUUID(uuid).orElseThrow(() -> {
			                                                                                                       // Volume is written as the int 1, which Java widens
			                                                                                                       // to float. A pitch of 0.5 plays the teleport sound
			                                                                                                       // at half its normal rate, an octave lower, so it
			                                                                                                       // differs from the 1.2 pitch that tp and tphere use
			                                                                                                       // for success.
			                                                                                                       player.playSound(player.getLocation(),
			                                                                                                                        Sound.ENTITY_ENDERMAN_TELEPORT
			                                                                                                                        , 1, .5f);
			                                                                                                       // create() is called without a reader, so the
			                                                                                                       // resulting error carries no cursor position into
			                                                                                                       // the typed input and reports only the literal text.
			                                                                                                       return new SimpleCommandExceptionType(
					                                                                                                       new LiteralMessage(
							                                                                                                       "No NPC found with that UUID")).create();
		                                                                                                       });

		                                                                                                       // The duplicate is placed at the sender's location,
		                                                                                                       // and the original stays where it is. tphere, by
		                                                                                                       // contrast, deletes the original after copying.
		                                                                                                       NPC copy = npc.copy(player.getLocation());
		                                                                                                       // The copy is made before the try, so only save() is
		                                                                                                       // guarded here. Exceptions thrown by copy() itself
		                                                                                                       // are not caught by this block.
		                                                                                                       try
		                                                                                                       {
			                                                                                                       // As with create, the copy is shown only after
			                                                                                                       // save() succeeds. A failed save returns 0, and no
			                                                                                                       // player is shown the duplicate.
			                                                                                                       copy.save();
		                                                                                                       }
		                                                                                                       catch (IOException e)
		                                                                                                       {
			                                                                                                       // The IO message goes both to the player, through
			                                                                                                       // the localized fail text, and to the plugin log at
			                                                                                                       // severe level.
			                                                                                                       LocalizedMessage.sendMessage(player, "command.copy.save.fail", true, e.getMessage());
			                                                                                                       // The failure sound matches the one create plays for
			                                                                                                       // its own failed save, at volume and pitch 1.
			                                                                                                       player.playSound(player.getLocation(),
			                                                                                                                        Sound.ENTITY_VILLAGER_NO, 1f, 1f);
			                                                                                                       // The log text names copying, which keeps this
			                                                                                                       // failure apart from the create failure in the
			                                                                                                       // server log.
			                                                                                                       NpcPlugin.plugin.getLogger().severe("Failed to save copied NPC: " + e.getMessage());
			                                                                                                       // Returning 0 means the duplicate that copy() built
			                                                                                                       // is neither shown nor announced.
			                                                                                                       return 0;
		                                                                                                       }

		                                                                                                       // Only the copy is shown here. This handler makes no
		                                                                                                       // call on the original beyond copy().
		                                                                                                       copy.showNpcToAllPlayers();
		                                                                                                       // The success text has no arguments, so neither the
		                                                                                                       // source UUID nor the new NPC is named in it.
		                                                                                                       LocalizedMessage.sendMessage(player, "command.copy.success", true);
		                                                                                                       // The pling at pitch 1.5 is the highest-pitched
		                                                                                                       // success cue in this class. The edit toggle uses
		                                                                                                       // the same note at 1.2 when it turns editing on.
		                                                                                                       player.playSound(player.getLocation(),
		                                                                                                                        Sound.BLOCK_NOTE_BLOCK_PLING, 1f,
		                                                                                                                        1.5f);
		                                                                                                       // Reached only when the lookup found an NPC and the
		                                                                                                       // copy was saved without an IOException.
		                                                                                                       return 1;
	                                                                                                       })
	                                                                          )
	                                              )
	                                              .then(LiteralArgumentBuilder.<Object>literal("reload")
	                                                                          .executes(ctx -> {
		                                                                          // NpcPlugin.reload() runs to completion before any
		                                                                          // feedback, so the confirmation is sent only after
		                                                                          // it returns.
		                                                                          NpcPlugin.reload();
		                                                                          Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
		                                                                          // The reply is the fixed success text with no
		                                                                          // arguments, so nothing about what was reloaded is
		                                                                          // reported.
		                                                                          LocalizedMessage.sendMessage(player, "command.reload.success", true);
		                                                                          // The iron armour equip sound is used only by this
		                                                                          // branch, so it is not confused with the create or
		                                                                          // copy cues.
		                                                                          player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_IRON, 1f, 1f);
		                                                                          return 1;
	                                                                          }))
	                                              .then(LiteralArgumentBuilder.<Object>literal("edit")
	                                                                          .requires(css -> new WrappedCommandSourceStack(css).getBukkitSender() instanceof Player)
	                                                                          .executes(ctx -> {
		                                                                          // Like create and copy, edit is filtered to Player
		                                                                          // senders, so the cast holds. EditManager receives
		                                                                          // the Player object itself in the check and in the
		                                                                          // add or remove call.
		                                                                          Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

		                                                                          // The edit state is a toggle kept by EditManager,
		                                                                          // and running the command twice returns the player
		                                                                          // to where they started. The off sound is pitched
		                                                                          // 0.8 and the on sound 1.2, so the two are easy to
		                                                                          // tell apart.
		                                                                          if (EditManager.isEditing(player))
		                                                                          {
			                                                                          // isEditing returned true, so removal turns editing
			                                                                          // off. The message and sound that follow report the
			                                                                          // new, disabled state.
			                                                                          EditManager.removeEditingPlayer(player);
			                                                                          LocalizedMessage.sendMessage(player, "command.edit.disabled", true);
			                                                                          player.playSound(player.getLocation(),
			                                                                                           Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 0.8f);
		                                                                          }
		                                                                          else
		                                                                          {
			                                                                          // The player was not editing, so this adds them. The
			                                                                          // following message reports the enabled state.
			                                                                          EditManager.addEditingPlayer(player);
			                                                                          LocalizedMessage.sendMessage(player, "command.edit.enabled", true);
			                                                                          player.playSound(player.getLocation(),
			                                                                                           Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.2f);
		                                                                          }
		                                                                          // Both branches end here with 1, so a toggle in
		                                                                          // either direction counts as a successful run.
		                                                                          return 1;
	                                                                          }))
	                                              .then(LiteralArgumentBuilder.<Object>literal("tp")
	                                                                          .then(RequiredArgumentBuilder.<Object,
			                                                                                  UUID>argument("id",
	                                                                                                        Var.unsafeCast(UUIDArgument.uuid()))
	                                                                                                       .suggests(NpcCommand::uuidSuggestions)
	                                                                                                       .executes(ctx -> {
		                                                                                                       // The argument is read under "id", the name declared
		                                                                                                       // on this node. copy uses "uuid" for the same kind
		                                                                                                       // of value.
		                                                                                                       UUID id = UUIDArgument.getUUID(ctx,
		                                                                                                                                      "id");
		                                                                                                       Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

		                                                                                                       // Unlike copy, an unknown UUID here is reported by
		                                                                                                       // message and sound instead of a command exception,
		                                                                                                       // so tp returns 1 in both cases.
		                                                                                                       NpcManager.fromUUID(id).ifPresentOrElse(
				                                                                                                       npc -> {
					                                                                                                       // The sound is played at player.getLocation() read
					                                                                                                       // after the teleport, so it sounds at the NPC's
					                                                                                                       // position rather than where the player started.
					                                                                                                       player.teleport(npc.getLocation());
					                                                                                                       // Pitch 1.2 matches the teleport cue that tphere
					                                                                                                       // plays after a successful move.
					                                                                                                       player.playSound(player.getLocation(),
					                                                                                                                        Sound.ENTITY_ENDERMAN_TELEPORT,
					                                                                                                                        1f, 1.2f);
					                                                                                                       // The NPC's name is passed to the message as the
					                                                                                                       // String from toLegacy(false), filling one argument
					                                                                                                       // of the localized text.
					                                                                                                       LocalizedMessage.sendMessage(player,
					                                                                                                                                    "command.tp.success",
					                                                                                                                                    true,
					                                                                                                                                    npc.getName().toLegacy(false));
				                                                                                                       }, () -> {
					                                                                                                       // Volume and pitch 1 give the plain failure cue that
					                                                                                                       // create, copy's save failure and tphere also use.
					                                                                                                       player.playSound(player.getLocation(),
					                                                                                                                        Sound.ENTITY_VILLAGER_NO, 1f,
					                                                                                                                        1f);
					                                                                                                       // The UUID that was looked up is passed as the
					                                                                                                       // argument, so the player sees which id had no
					                                                                                                       // match.
					                                                                                                       LocalizedMessage.sendMessage(player,
					                                                                                                                                    "command.tp.fail",
					                                                                                                                                    true, id);
				                                                                                                       });
		                                                                                                       return 1;
	                                                                                                       })
	                                                                          )
	                                              )
	                                              .then(LiteralArgumentBuilder.<Object>literal("tphere")
	                                                                          .then(RequiredArgumentBuilder.<Object,
			                                                                                  UUID>argument("id",
	                                                                                                        Var.unsafeCast(UUIDArgument.uuid()))
	                                                                                                       .suggests(NpcCommand::uuidSuggestions)
	                                                                                                       .executes(ctx -> {
		                                                                                                       // Read under "id", the name declared for this tphere
		                                                                                                       // argument.
		                                                                                                       UUID id = UUIDArgument.getUUID(ctx,
		                                                                                                                                      "id");

		                                                                                                       // The sender's position at this point becomes the
		                                                                                                       // target passed to copy() below. tphere has no
		                                                                                                       // Player-only requires filter on its node.
		                                                                                                       Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

		                                                                                                       // fromUUID yields an Optional, and ifPresentOrElse
		                                                                                                       // runs exactly one of the two lambdas: the move when
		                                                                                                       // an NPC matches, or the no-npc report otherwise.
		                                                                                                       NpcManager.fromUUID(id).ifPresentOrElse(
				                                                                                                       npc -> {
					                                                                                                       // Moving is done as copy-then-delete. The copy is
					                                                                                                       // created at the sender's location, saved and shown,
					                                                                                                       // and the original is deleted last, so an exception
					                                                                                                       // from any earlier step leaves the original NPC in
					                                                                                                       // place.
					                                                                                                       try
					                                                                                                       {
						                                                                                                       // An exception from copy() is caught by the block
						                                                                                                       // below before anything has been saved or shown, so
						                                                                                                       // nothing has changed when that happens.
						                                                                                                       NPC copy = npc.copy(
								                                                                                                       player.getLocation());
						                                                                                                       // If save() throws, the copy is never shown and the
						                                                                                                       // original is not deleted, so the NPC stays only at
						                                                                                                       // its old place.
						                                                                                                       copy.save();
						                                                                                                       // Showing comes after the save, so by the time
						                                                                                                       // players see the copy it has already been written.
						                                                                                                       copy.showNpcToAllPlayers();
						                                                                                                       // delete() runs last. If it throws, the catch below
						                                                                                                       // reports failure even though the copy has already
						                                                                                                       // been saved and shown.
						                                                                                                       npc.delete();
					                                                                                                       }
					                                                                                                       catch (Exception e)
					                                                                                                       {
						                                                                                                       // Every exception type is caught here, not only
						                                                                                                       // IOException. The return below leaves this lambda
						                                                                                                       // only, and the command itself still returns 1.
						                                                                                                       player.playSound(
								                                                                                                       player.getLocation(),
								                                                                                                       Sound.ENTITY_VILLAGER_NO, 1f,
								                                                                                                       1f);
						                                                                                                       // The fail text names the original NPC, read from
						                                                                                                       // the object that the lookup found.
						                                                                                                       LocalizedMessage.sendMessage(
								                                                                                                       player,
								                                                                                                       "command.tphere.fail",
								                                                                                                       true,
								                                                                                                       npc.getName().toLegacy(false));
						                                                                                                       // Returning here skips the success sound and message
						                                                                                                       // below.
						                                                                                                       return;
					                                                                                                       }

					                                                                                                       // Reached only when copy, save, show and delete all
					                                                                                                       // returned without an exception. The teleport sound
					                                                                                                       // at pitch 1.2 is the same cue that tp uses.
					                                                                                                       player.playSound(player.getLocation(),
					                                                                                                                        Sound.ENTITY_ENDERMAN_TELEPORT,
					                                                                                                                        1f, 1.2f);
					                                                                                                       // The name shown is read from the original NPC
					                                                                                                       // object after delete() has run on it, not from the
					                                                                                                       // copy.
					                                                                                                       LocalizedMessage.sendMessage(player,
					                                                                                                                                    "command.tphere.success",
					                                                                                                                                    true,
					                                                                                                                                    npc.getName().toLegacy(false));
				                                                                                                       }, () -> {
					                                                                                                       // The no-match branch plays the same failure cue as
					                                                                                                       // tp's unknown id.
					                                                                                                       player.playSound(player.getLocation(),
					                                                                                                                        Sound.ENTITY_VILLAGER_NO, 1f,
					                                                                                                                        1f);
					                                                                                                       // The separate no-npc key keeps an unknown UUID
					                                                                                                       // apart from a failed move, and the UUID is passed
					                                                                                                       // so it can be shown in the text.
					                                                                                                       LocalizedMessage.sendMessage(player,
					                                                                                                                                    "command.tphere.no-npc",
					                                                                                                                                    true, id);
				                                                                                                       });
		                                                                                                       // The result is 1 whether or not the move or the
		                                                                                                       // lookup succeeded; failures are reported only by
		                                                                                                       // sound and message.
		                                                                                                       return 1;
	                                                                                                       })
	                                                                          )
	                                              )
	                                              .then(
                                                    LiteralArgumentBuilder.<Object>literal("config")
                                                                          .then(LiteralArgumentBuilder.<Object>literal("reload")
                                                                                                      .executes(ctx -> {
	                                                                                                      // The config is replaced before Tasks is stopped and
	                                                                                                      // started, so anything the tasks read from
	                                                                                                      // NpcApi.config when they start sees the reloaded
	                                                                                                      // values. This branch only loads and never calls
	                                                                                                      // saveConfig.
	                                                                                                      NpcApi.config = NpcPlugin.loadConfig(
			                                                                                                      NpcPlugin.plugin);
		                                                                                                      // stop() runs before start(), so the restart begins
		                                                                                                      // from stopped tasks, and this branch is the only
		                                                                                                      // one here that restarts them.
		                                                                                                      Tasks.stop();
		                                                                                                      // start() is the last step before the reply, so the
		                                                                                                      // message is sent only after the tasks are running
		                                                                                                      // again. An exception from stop() or start() ends
		                                                                                                      // the handler before the reload message.
		                                                                                                      Tasks.start();

	                                                                                                      Player player = (Player) new WrappedCommandSourceStack(ctx.getSource())
	                                                                                                                                  .getBukkitSender();
	                                                                                                      // The reload reply has no arguments, so it does not
	                                                                                                      // echo any of the values that were just loaded.
	                                                                                                      LocalizedMessage.sendMessage(player,
	                                                                                                                                   "command.config" +
	                                                                                                                                           ".reload",
	                                                                                                                                   true);
	                                                                                                      return 1;
                                                                                                      }))
                                                                          .then(LiteralArgumentBuilder.<Object>literal("debug")
                                                                                                      .executes(ctx -> {
	                                                                                                      Player player = (Player) new WrappedCommandSourceStack(ctx.getSource())
	                                                                                                                                  .getBukkitSender();
	                                                                                                      // Without a value this subcommand only reports the
	                                                                                                      // current setting and changes nothing. The same
	                                                                                                      // get/set split is used for every config key below.
	                                                                                                      LocalizedMessage.sendMessage(player,
	                                                                                                                                   "command.config" +
	                                                                                                                                           ".debug" +
	                                                                                                                                           ".get",
	                                                                                                                                   true,
	                                                                                                                                   NpcApi.config.debug());
	                                                                                                      return 1;
                                                                                                      })
                                                                                                      .then(RequiredArgumentBuilder.<Object,
                                                                                                              Boolean>argument("debug",
                                                                                                                               BoolArgumentType.bool())
                                                                                                                                   .executes(ctx -> {
		                                                                                                                                   // bool() accepts only true or false; any other input
		                                                                                                                                   // fails parsing before this handler runs.
		                                                                                                                                   boolean debug = BoolArgumentType.getBool(
				                                                                                                                                   ctx,
				                                                                                                                                   "debug");
		                                                                                                                                   // The setter's return value is assigned back to
		                                                                                                                                   // NpcApi.config, so the change depends on that
		                                                                                                                                   // returned value rather than on the old object.
		                                                                                                                                   // saveConfig then receives the new value, which
		                                                                                                                                   // keeps the saved file and the live config the same.
		                                                                                                                                   NpcApi.config =
				                                                                                                                                   NpcApi.config
						                                                                                                                                   .debug(debug);
		                                                                                                                                   NpcPlugin.saveConfig(
				                                                                                                                                   NpcApi.config);

		                                                                                                                                   // The sender is resolved after saveConfig returns,
		                                                                                                                                   // so the reply is sent only if the save finished
		                                                                                                                                   // without throwing.
		                                                                                                                                   Player player =
				                                                                                                                                   (Player) new WrappedCommandSourceStack(ctx.getSource())
				                                                                                                                                               .getBukkitSender();
		                                                                                                                                   // The reply echoes the parsed debug value itself
		                                                                                                                                   // rather than reading NpcApi.config again.
		                                                                                                                                   LocalizedMessage.sendMessage(
				                                                                                                                                   player,
				                                                                                                                                   "command.config" +
						                                                                                                                                   ".debug" +
						                                                                                                                                   ".set",
				                                                                                                                                   true,
				                                                                                                                                   debug);
		                                                                                                                                   return 1;
	                                                                                                                                   })))
                                                                          .then(
                                                                                LiteralArgumentBuilder.<Object>literal("avoid-command-check")
                                                                                                      .executes(ctx -> {
	                                                                                                      Player player = (Player) new WrappedCommandSourceStack(ctx.getSource())
	                                                                                                                                  .getBukkitSender();
	                                                                                                      // avoidCommandCheck() with no argument is the
	                                                                                                      // getter. The one-argument form in the setter branch
	                                                                                                      // below returns the changed config.
	                                                                                                      LocalizedMessage.sendMessage(player,
	                                                                                                                                   "command.config" +
	                                                                                                                                           ".avoid" +
	                                                                                                                                           "-command" +
	                                                                                                                                           "-check" +
	                                                                                                                                           ".get",
	                                                                                                                                   true,
	                                                                                                                                   NpcApi.config.avoidCommandCheck());
	                                                                                                      return 1;
                                                                                                      })
                                                                                                      .then(RequiredArgumentBuilder.<Object,
                                                                                                              Boolean>argument(
                                                                                                              "avoid-command-check",
                                                                                                              BoolArgumentType.bool())
                                                                                                                                   .executes(ctx -> {
		                                                                                                                                   // The name passed to getBool must equal the argument
		                                                                                                                                   // name declared for this node,
		                                                                                                                                   // "avoid-command-check"; a different name makes
		                                                                                                                                   // Brigadier throw when the command runs.
		                                                                                                                                   boolean
				                                                                                                                                   avoidCommandCheck =
				                                                                                                                                   BoolArgumentType.getBool(
						                                                                                                                                   ctx,
						                                                                                                                                   "avoid-command" +
								                                                                                                                                   "-check");
		                                                                                                                                   // Same write-back-then-save order as debug: assign
		                                                                                                                                   // the setter's result first, then persist that same
		                                                                                                                                   // value.
		                                                                                                                                   NpcApi.config =
				                                                                                                                                   NpcApi.config
						                                                                                                                                   .avoidCommandCheck(
								                                                                                                                                   avoidCommandCheck);
		                                                                                                                                   // Persists the config that was just assigned. An
		                                                                                                                                   // exception from saveConfig ends the handler before
		                                                                                                                                   // the reply, although the live config already holds
		                                                                                                                                   // the new value.
		                                                                                                                                   NpcPlugin.saveConfig(
				                                                                                                                                   NpcApi.config);

		                                                                                                                                   Player player =
				                                                                                                                                   (Player) new WrappedCommandSourceStack(ctx.getSource())
				                                                                                                                                               .getBukkitSender();
		                                                                                                                                   // The reply echoes the parsed true or false that was
		                                                                                                                                   // just saved.
		                                                                                                                                   LocalizedMessage.sendMessage(
				                                                                                                                                   player,
				                                                                                                                                   "command.config" +
						                                                                                                                                   ".avoid" +
						                                                                                                                                   "-command" +
						                                                                                                                                   "-check" +
						                                                                                                                                   ".set",
				                                                                                                                                   true,
				                                                                                                                                   avoidCommandCheck);
		                                                                                                                                   return 1;
	                                                                                                                                   })))
                                                                          .then(
                                                                                LiteralArgumentBuilder.<Object>literal("look-at-update-interval")
                                                                                                      .executes(ctx -> {
	                                                                                                      Player player = (Player) new WrappedCommandSourceStack(ctx.getSource())
	                                                                                                                                  .getBukkitSender();
	                                                                                                      // The get form reads lookAtTimer(), the same
	                                                                                                      // accessor whose one-argument form the
	                                                                                                      // look-at-update-interval setter calls below. The
	                                                                                                      // literal and the accessor have different names for
	                                                                                                      // this one value.
	                                                                                                      LocalizedMessage.sendMessage(player,
	                                                                                                                                   "command.config" +
	                                                                                                                                           ".look" +
	                                                                                                                                           "-at" +
	                                                                                                                                           "-update" +
	                                                                                                                                           "-interval" +
	                                                                                                                                           ".get",
	                                                                                                                                   true,
	                                                                                                                                   NpcApi.config.lookAtTimer());
	                                                                                                      return 1;
                                                                                                      })
                                                                                                      .then(RequiredArgumentBuilder.<Object,
                                                                                                              Long>argument(
                                                                                                              "look-at-update-interval",
                                                                                                              LongArgumentType.longArg(0))
                                                                                                                                   .executes(ctx -> {
		                                                                                                                                   // The argument's minimum of 0 is enforced by
		                                                                                                                                   // Brigadier while parsing, so a negative interval
		                                                                                                                                   // never reaches this line; 0 itself is accepted.
		                                                                                                                                   long lookAtInterval = LongArgumentType.getLong(
				                                                                                                                                   ctx,
				                                                                                                                                   "look-at-update-interval");
		                                                                                                                                   // The interval is written back and saved, but unlike
		                                                                                                                                   // config reload this branch does not stop and start
		                                                                                                                                   // Tasks.
		                                                                                                                                   NpcApi.config =
				                                                                                                                                   NpcApi.config
						                                                                                                                                   .lookAtTimer(
								                                                                                                                                   lookAtInterval);
		                                                                                                                                   // saveConfig stores the config returned by
		                                                                                                                                   // lookAtTimer(lookAtInterval). The get branch above
		                                                                                                                                   // reads from NpcApi.config, which this branch has
		                                                                                                                                   // just replaced with that returned config.
		                                                                                                                                   NpcPlugin.saveConfig(
				                                                                                                                                   NpcApi.config);

		                                                                                                                                   Player player =
				                                                                                                                                   (Player) new WrappedCommandSourceStack(ctx.getSource())
				                                                                                                                                               .getBukkitSender();
		                                                                                                                                   // The reply shows the number as it was typed. This
		                                                                                                                                   // handler adds no unit to it.
		                                                                                                                                   LocalizedMessage.sendMessage(
				                                                                                                                                   player,
				                                                                                                                                   "command.config" +
						                                                                                                                                   ".look" +
						                                                                                                                                   "-at" +
						                                                                                                                                   "-update" +
						                                                                                                                                   "-interval" +
						                                                                                                                                   ".set",
				                                                                                                                                   true,
				                                                                                                                                   lookAtInterval);
		                                                                                                                                   return 1;
	                                                                                                                                   })))
                                                                          .then(
                                                                                LiteralArgumentBuilder.<Object>literal("input-time")
                                                                                                      .executes(ctx -> {
	                                                                                                      Player player = (Player) new WrappedCommandSourceStack(ctx.getSource())
	                                                                                                                                  .getBukkitSender();
	                                                                                                      // inputTime() is read from NpcApi.config on each
	                                                                                                      // call, so a value set a moment ago, or one loaded
	                                                                                                      // by config reload, is the value the player sees.
	                                                                                                      LocalizedMessage.sendMessage(player,
	                                                                                                                                   "command.config" +
	                                                                                                                                           ".input" +
	                                                                                                                                           "-time" +
	                                                                                                                                           ".get",
	                                                                                                                                   true,
	                                                                                                                                   NpcApi.config.inputTime());
	                                                                                                      return 1;
                                                                                                      })
                                                                                                      .then(RequiredArgumentBuilder.<Object,
                                                                                                              Integer>argument("input-time",
                                                                                                                               IntegerArgumentType.integer(
                                                                                                                                       0))
                                                                                                                                   .executes(ctx -> {
		                                                                                                                                   // integer(0) rejects negative input during parsing,
		                                                                                                                                   // so inputTime is 0 or more here.
		                                                                                                                                   int inputTime = IntegerArgumentType.getInteger(
				                                                                                                                                   ctx,
				                                                                                                                                   "input-time");
		                                                                                                                                   // Same write-back-then-save order as the other
		                                                                                                                                   // setters.
		                                                                                                                                   NpcApi.config =
				                                                                                                                                   NpcApi.config
						                                                                                                                                   .inputTime(
								                                                                                                                                   inputTime);
		                                                                                                                                   // input-time is stored as an int, unlike the two
		                                                                                                                                   // timers, which are longs. integer(0) limits it to
		                                                                                                                                   // the range 0 through Integer.MAX_VALUE, so for
		                                                                                                                                   // example 2147483648 fails parsing here.
		                                                                                                                                   NpcPlugin.saveConfig(
				                                                                                                                                   NpcApi.config);

		                                                                                                                                   Player player =
				                                                                                                                                   (Player) new WrappedCommandSourceStack(ctx.getSource())
				                                                                                                                                               .getBukkitSender();
		                                                                                                                                   // The reply echoes the int that was just stored.
		                                                                                                                                   LocalizedMessage.sendMessage(
				                                                                                                                                   player,
				                                                                                                                                   "command.config" +
						                                                                                                                                   ".input" +
						                                                                                                                                   "-time" +
						                                                                                                                                   ".set",
				                                                                                                                                   true,
				                                                                                                                                   inputTime);
		                                                                                                                                   return 1;
	                                                                                                                                   })))
                                                                          .then(
                                                                                LiteralArgumentBuilder.<Object>literal("auto-update")
                                                                                                      .executes(ctx -> {
	                                                                                                      Player player = (Player) new WrappedCommandSourceStack(ctx.getSource())
	                                                                                                                                  .getBukkitSender();
	                                                                                                      // The get form reports the auto-update flag as it
	                                                                                                      // stands in the current NpcApi.config, without
	                                                                                                      // changing it.
	                                                                                                      LocalizedMessage.sendMessage(player,
	                                                                                                                                   "command.config" +
	                                                                                                                                           ".auto" +
	                                                                                                                                           "-update" +
	                                                                                                                                           ".get",
	                                                                                                                                   true, NpcApi.config.autoUpdate());
	                                                                                                      return 1;
                                                                                                      })
                                                                                                      .then(RequiredArgumentBuilder.<Object,
                                                                                                              Boolean>argument("auto-update",
                                                                                                                               BoolArgumentType.bool())
                                                                                                                                   .executes(ctx -> {
		                                                                                                                                   // bool() limits the value to true or false before
		                                                                                                                                   // this runs.
		                                                                                                                                   boolean autoUpdate = BoolArgumentType.getBool(
				                                                                                                                                   ctx,
				                                                                                                                                   "auto-update");
		                                                                                                                                   // Same write-back-then-save order as the other
		                                                                                                                                   // setters.
		                                                                                                                                   NpcApi.config =
				                                                                                                                                   NpcApi.config
						                                                                                                                                   .autoUpdate(
								                                                                                                                                   autoUpdate);
		                                                                                                                                   // Written back and saved like the other settings.
		                                                                                                                                   // This handler does not start an update check itself
		                                                                                                                                   // when the flag is set to true.
		                                                                                                                                   NpcPlugin.saveConfig(
				                                                                                                                                   NpcApi.config);

		                                                                                                                                   Player player =
				                                                                                                                                   (Player) new WrappedCommandSourceStack(ctx.getSource())
				                                                                                                                                               .getBukkitSender();
		                                                                                                                                   LocalizedMessage.sendMessage(
				                                                                                                                                   player,
				                                                                                                                                   "command.config" +
						                                                                                                                                   ".auto" +
						                                                                                                                                   "-update" +
						                                                                                                                                   ".set",
				                                                                                                                                   true, autoUpdate);
		                                                                                                                                   return 1;
	                                                                                                                                   })))
                                                                          .then(
                                                                                LiteralArgumentBuilder.<Object>literal("placeholder-timer")
                                                                                                      .executes(ctx -> {
	                                                                                                      Player player = (Player) new WrappedCommandSourceStack(ctx.getSource())
	                                                                                                                                  .getBukkitSender();
	                                                                                                      // placeholderTimer() returns the stored long that
	                                                                                                      // the set branch below replaces.
	                                                                                                      LocalizedMessage.sendMessage(player,
	                                                                                                                                   "command.config" +
	                                                                                                                                           ".placeholder" +
	                                                                                                                                           "-timer" +
	                                                                                                                                           ".get",
	                                                                                                                                   true,
	                                                                                                                                   NpcApi.config.placeholderTimer());
	                                                                                                      return 1;
                                                                                                      })
                                                                                                      .then(RequiredArgumentBuilder.<Object,
                                                                                                              Long>argument("placeholder-timer",
                                                                                                                            LongArgumentType.longArg(0))
                                                                                                                                   .executes(ctx -> {
		                                                                                                                                   // longArg(0) rejects negative input during parsing,
		                                                                                                                                   // so the timer is 0 or more here.
		                                                                                                                                   long placeholderTimer = LongArgumentType.getLong(
				                                                                                                                                   ctx,
				                                                                                                                                   "placeholder-timer");
		                                                                                                                                   // The timer is written back and saved, but Tasks is
		                                                                                                                                   // not restarted here, unlike config reload.
		                                                                                                                                   NpcApi.config =
				                                                                                                                                   NpcApi.config
						                                                                                                                                   .placeholderTimer(
								                                                                                                                                   placeholderTimer);
		                                                                                                                                   // With longArg(0), any value from 0 up to
		                                                                                                                                   // Long.MAX_VALUE passes parsing, so this saves
		                                                                                                                                   // whatever non-negative long the player typed.
		                                                                                                                                   NpcPlugin.saveConfig(
				                                                                                                                                   NpcApi.config);

		                                                                                                                                   Player player =
				                                                                                                                                   (Player) new WrappedCommandSourceStack(ctx.getSource())
				                                                                                                                                               .getBukkitSender();
		                                                                                                                                   // The reply echoes the long that was just saved.
		                                                                                                                                   LocalizedMessage.sendMessage(
				                                                                                                                                   player,
				                                                                                                                                   "command.config" +
						                                                                                                                                   ".placeholder" +
						                                                                                                                                   "-timer" +
						                                                                                                                                   ".set",
				                                                                                                                                   true,
				                                                                                                                                   placeholderTimer);
		                                                                                                                                   return 1;
	                                                                                                                                   })))
                                                                          .then(LiteralArgumentBuilder.<Object>literal("list")
                                                                                                      .executes(ctx -> {
	                                                                                                      Player player = (Player) new WrappedCommandSourceStack(ctx.getSource())
	                                                                                                                                  .getBukkitSender();
	                                                                                                      // The title is sent with the flag true and each
	                                                                                                      // entry with false. No arguments are passed to any
	                                                                                                      // of these keys, so this listing shows no values
	                                                                                                      // read from NpcApi.config.
	                                                                                                      LocalizedMessage.sendMessage(player,
	                                                                                                                                   "command.config" +
	                                                                                                                                           ".list" +
	                                                                                                                                           ".title",
	                                                                                                                                   true);
	                                                                                                      // Five entry lines follow the title, in this order:
	                                                                                                      // look-at time, avoid-command-check, debug, input
	                                                                                                      // time and auto-update. Each one is a localized text
	                                                                                                      // sent with no arguments.
	                                                                                                      LocalizedMessage.sendMessage(player,
	                                                                                                                                   "command.config" +
	                                                                                                                                           ".list" +
	                                                                                                                                           ".look-at" +
	                                                                                                                                           "-time",
	                                                                                                                                   false);
	                                                                                                      LocalizedMessage.sendMessage(player,
	                                                                                                                                   "command.config" +
	                                                                                                                                           ".list" +
	                                                                                                                                           ".avoid" +
	                                                                                                                                           "-command" +
	                                                                                                                                           "-check",
	                                                                                                                                   false);
	                                                                                                      LocalizedMessage.sendMessage(player,
	                                                                                                                                   "command.config" +
	                                                                                                                                           ".list" +
	                                                                                                                                           ".debug",
	                                                                                                                                   false);
	                                                                                                      LocalizedMessage.sendMessage(player,
	                                                                                                                                   "command.config" +
	                                                                                                                                           ".list" +
	                                                                                                                                           ".input" +
	                                                                                                                                           "-time",
	                                                                                                                                   false);
	                                                                                                      LocalizedMessage.sendMessage(player,
	                                                                                                                                   "command.config" +
	                                                                                                                                           ".list" +
	                                                                                                                                           ".auto" +
	                                                                                                                                           "-update",
	                                                                                                                                   false);
	                                                                                                      return 1;
                                                                                                      }))
                                              )
	                                              .then(
                                                    LiteralArgumentBuilder.<Object>literal("list")
                                                                          .requires(css -> new WrappedCommandSourceStack(css).getBukkitSender() instanceof Player)
                                                                          .executes(ctx -> {
	                                                                          // list is filtered to Player senders, so the cast
	                                                                          // holds, and only a Player can have an inventory
	                                                                          // opened for it.
	                                                                          Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();

	                                                                          // The loading notice goes out before
	                                                                          // getListInventory builds the GUI, so the player
	                                                                          // sees it even if building takes a moment.
	                                                                          LocalizedMessage.sendMessage(player, "command.list.loading", true);
	                                                                          // openInventory returns null when opening is
	                                                                          // refused, for example when the open event is
	                                                                          // cancelled; only then is the click sound skipped.
	                                                                          if (player.openInventory(NpcGUI.getListInventory(player)) != null)
		                                                                          player.playSound(player.getLocation(),
		                                                                                           Sound.UI_BUTTON_CLICK, 1f, 1f);
	                                                                          // 1 is returned whether or not the inventory opened.
	                                                                          // Only the click sound depends on the result of
	                                                                          // openInventory.
	                                                                          return 1;
                                                                          })
                                              )
	                                              .then(LiteralArgumentBuilder.<Object>literal("version")
	                                                                          .executes(ctx -> {
		                                                                          Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
		                                                                          // The two arguments are the plugin's version from
		                                                                          // its plugin description and the name of the server version
		                                                                          // detected by Versions.
		                                                                          LocalizedMessage.sendMessage(player, "command.version", true,
		                                                                                                       NpcPlugin.plugin.getDescription()
		                                                                                                                       .getVersion(),
		                                                                                                       Versions.getVersion().getName());
		                                                                          // A volume of 0.8 makes this click a little quieter
		                                                                          // than the list command's click, which plays at
		                                                                          // volume 1.
		                                                                          player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, .8f,
		                                                                                           1f);
		                                                                          return 1;
	                                                                          }))
	                                              .then(
                                                    LiteralArgumentBuilder.<Object>literal("exceptions")
                                                                          .then(
	                                                                              RequiredArgumentBuilder.<Object,
                                                                              Integer>argument("page", IntegerArgumentType.integer(1))
                                                                                                     .executes(ctx -> {
		                                                                                                     Player player = (Player) new WrappedCommandSourceStack(ctx.getSource())
		                                                                                                                                 .getBukkitSender();
		                                                                                                     // integer(1) rejects 0 and negative numbers during
		                                                                                                     // parsing, so page is at least 1 when it is read.
		                                                                                                     // Only the upper bound still needs the clamp below.
		                                                                                                     int page = IntegerArgumentType.getInteger(
				                                                                                                     ctx, "page");
		                                                                                                     // perPage is used both for totalPages and for the
		                                                                                                     // slice bounds, so changing it keeps the two in
		                                                                                                     // step. With 20 keys, 10 per page gives exactly 2
		                                                                                                     // pages, and page 2 covers indexes 10 through 19.
		                                                                                                     int perPage = 10;
		                                                                                                     // The key set is copied into a list so it can be
		                                                                                                     // sliced by index. Rows follow the map's own
		                                                                                                     // iteration order, so a page shows the same keys
		                                                                                                     // between clicks only while that order and the
		                                                                                                     // entries stay unchanged.
		                                                                                                     List<String> keys = new ArrayList<>(
				                                                                                                     NpcManager.loadExceptions.keySet());

		                                                                                                     // Returning here keeps the page math from running
		                                                                                                     // with zero keys. There totalPages would be 0, the
		                                                                                                     // clamp would push page back up to 1, and the header
		                                                                                                     // would read page 1 of 0 above an empty slice.
		                                                                                                     if (keys.isEmpty())
		                                                                                                     {
			                                                                                                     // With no keys, any requested page number gets only
			                                                                                                     // the none message, with no header, rows or
			                                                                                                     // navigation.
			                                                                                                     LocalizedMessage.sendMessage(player,
			                                                                                                                                  "command.exceptions.none",
			                                                                                                                                  true);
			                                                                                                     return 1;
		                                                                                                     }

		                                                                                                     // Pages are counted with ceiling division so that a
		                                                                                                     // partial last page still counts. For example, 23
		                                                                                                     // keys at 10 per page give ceil(2.3) = 3 pages, and
		                                                                                                     // the third page holds keys 21 to 23. The early
		                                                                                                     // return above guarantees at least one key here, so
		                                                                                                     // totalPages is at least 1.
		                                                                                                     int totalPages =
				                                                                                                     (int) Math.ceil(
						                                                                                                     (double) keys.size() /
								                                                                                                     perPage);
		                                                                                                     // The requested page is clamped into 1..totalPages,
		                                                                                                     // so a typed number or an old click past the end
		                                                                                                     // shows the last page instead of failing in subList.
		                                                                                                     // With 23 keys, page 7 becomes page 3. The lower
		                                                                                                     // bound repeats the minimum of 1 that the argument
		                                                                                                     // already enforces.
		                                                                                                     page = Math.max(1,
		                                                                                                                     Math.min(page, totalPages));

		                                                                                                     // start is the zero-based index of the page's first
		                                                                                                     // key and end is exclusive, cut short on the last
		                                                                                                     // page. Page 3 of 23 keys gives start 20 and end 23,
		                                                                                                     // which is three rows.
		                                                                                                     int start = (page - 1) * perPage;
		                                                                                                     // For a full last page the bounds meet exactly: 20
		                                                                                                     // keys on page 2 give start 10 and end min(20, 20) =
		                                                                                                     // 20. Page 1 of any list with 10 or more keys gives
		                                                                                                     // start 0 and end 10.
		                                                                                                     int end = Math.min(start + perPage,
		                                                                                                                        keys.size());
		                                                                                                     // subList is a view of the copied list, not of
		                                                                                                     // loadExceptions, so changes to the map after the
		                                                                                                     // copy do not alter the rows sent here.
		                                                                                                     List<String> subList = keys.subList(start, end);

		                                                                                                     // The header gets page and totalPages after
		                                                                                                     // clamping, so it always names a page that exists.
		                                                                                                     player.sendMessage(
				                                                                                                     LocalizationManager.get(player,
				                                                                                                                             "command.exceptions.list",
				                                                                                                                             page,
				                                                                                                                             totalPages));

		                                                                                                     // One chat message is sent per key, so a page
		                                                                                                     // produces at most perPage rows below the header.
		                                                                                                     for (String s : subList)
		                                                                                                     {
			                                                                                                     // new TextComponent(String) shows the key as literal
			                                                                                                     // text, so its characters are not read as legacy
			                                                                                                     // colour codes. The buttons, by contrast, are built
			                                                                                                     // with fromLegacy.
			                                                                                                     var text = new TextComponent(s);
			                                                                                                                               text.setColor(ChatColor.GRAY);

			                                                                                                     // Each button runs show or delete with the key
			                                                                                                     // appended after a space. Those branches read the
			                                                                                                     // key as a single word() argument, which accepts
			                                                                                                     // only letters, digits and _ - . +, so only keys
			                                                                                                     // made of those characters can be matched through
			                                                                                                     // the buttons.
			                                                                                                     var showBtn = new TextComponent(TextComponent.fromLegacy(LocalizationManager.get(
						                                                                                                                                      player,
						                                                                                                                                      "command" +
								                                                                                                                                      ".exceptions" +
								                                                                                                                                      ".button" +
								                                                                                                                                      ".show")));
			                                                                                                                                     // The leading slash makes the client send the text
			                                                                                                                                     // as a command when the button is clicked. It then
			                                                                                                                                     // runs as the clicking player through this same
			                                                                                                                                     // tree, including its npc.admin filter.
			                                                                                                                                     showBtn.setClickEvent(
					                                                                                                                                     new ClickEvent(ClickEvent.Action.RUN_COMMAND,
							                                                                                                                                     "/npc exceptions show " +
									                                                                                                                                     s));

			                                                                                                     // The delete button is built the same way as the
			                                                                                                     // show button, from its own localized label.
			                                                                                                     var delBtn = new TextComponent(TextComponent.fromLegacy(LocalizationManager.get(
						                                                                                                                                     player,
						                                                                                                                                     "command" +
								                                                                                                                                     ".exceptions" +
								                                                                                                                                     ".button" +
								                                                                                                                                     ".delete")));
			                                                                                                                                    // A click runs delete at once with no confirmation
			                                                                                                                                    // step. That branch removes the map entry and then
			                                                                                                                                    // the file of the same name.
			                                                                                                                                    delBtn.setClickEvent(
					                                                                                                                                    new ClickEvent(ClickEvent.Action.RUN_COMMAND,
							                                                                                                                                    "/npc exceptions delete " +
									                                                                                                                                    s));

			                                                                                                     // Each row is built as key, space, show button,
			                                                                                                     // space, delete button. The parts are the extras of an
			                                                                                                     // empty parent component, so each keeps its own
			                                                                                                     // colour instead of taking on the grey of the key.
			                                                                                                     var line = new TextComponent(text,
			                                                                                                     new TextComponent(" "),
					                                                                                                                                  showBtn,
			                                                                                                                                  new TextComponent(" "),
			                                                                                                     delBtn);

			                                                                                                     // player.spigot().sendMessage sends the component
			                                                                                                     // with its click events attached. The plain
			                                                                                                     // sendMessage(String) used for the header cannot
			                                                                                                     // carry them.
			                                                                                                     player.spigot().sendMessage(line);
		                                                                                                     }

		                                                                                                     // emptyNav is an empty component that serves as a
		                                                                                                     // marker. The buttons are added to nav as extras, so nav
		                                                                                                     // still equals emptyNav only while neither button
		                                                                                                     // has been added. That test decides both whether a
		                                                                                                     // space goes between the buttons and whether a
		                                                                                                     // navigation line is sent at all.
		                                                                                                     var emptyNav = new TextComponent();
		                                                                                                     // nav collects the navigation buttons and starts out
		                                                                                                     // equal to emptyNav.
		                                                                                                     TextComponent nav = new TextComponent();
		                                                                                                     // Skipped on page 1. For example, page 2 of 3 gets
		                                                                                                     // both buttons and is shown as [Prev] [Next].
		                                                                                                     if (page > 1)
		                                                                                                     {
			                                                                                                     // [Prev] is built only when page > 1, so the page it
			                                                                                                     // runs is at least 1 and passes the argument's
			                                                                                                     // minimum. The clamp above keeps the target valid
			                                                                                                     // even if entries are deleted before the click.
			                                                                                                     var prev = new TextComponent(
					                                                                                                                         "[Prev]");
					                                                                                                                         prev.setColor(ChatColor.AQUA);
			                                                                                                                         // [Prev] runs the page number one lower; from page 2
			                                                                                                                         // it runs /npc exceptions 1.
			                                                                                                                         prev.setClickEvent(
					                                                                                                                         new ClickEvent(ClickEvent.Action.RUN_COMMAND,
							                                                                                                                         "/npc exceptions " +
									                                                                                                                         (page -
											                                                                                                                         1)));
			                                                                                                     nav.addExtra(prev);
		                                                                                                     }
		                                                                                                     // False on the last page. With 23 keys, page 3 gets
		                                                                                                     // only [Prev] and page 1 gets only [Next].
		                                                                                                     if (page < totalPages)
		                                                                                                     {
			                                                                                                     // A space is added only when [Prev] is already
			                                                                                                     // present, so a lone [Next] on page 1 has no leading
			                                                                                                     // space.
			                                                                                                     if (!nav.equals(emptyNav))
				                                                                                                     nav.addExtra(" ");
			                                                                                                     // [Next] is built only when a later page exists at
			                                                                                                     // the time of listing. If entries are removed before
			                                                                                                     // the click, the clamp shows the new last page
			                                                                                                     // instead.
			                                                                                                     var next = new TextComponent("[Next]");
			                                                                                                                               next.setColor(ChatColor.AQUA);
			                                                                                                                               // [Next] runs the page number one higher; from page
			                                                                                                                               // 1 of 3 it runs /npc exceptions 2.
			                                                                                                                               next.setClickEvent(
					                                                                                                                               new ClickEvent(ClickEvent.Action.RUN_COMMAND,
							                                                                                                                               "/npc exceptions " +
									                                                                                                                               (page +
											                                                                                                                               1)));
			                                                                                                     nav.addExtra(next);
		                                                                                                     }

		                                                                                                     // With a single page neither button is added, and no
		                                                                                                     // blank line is sent.
		                                                                                                     if (!nav.equals(emptyNav))
			                                                                                                     player.spigot().sendMessage(nav);
		                                                                                                     return 1;
	                                                                                                     })
                                                                          )
                                                                          .executes(ctx -> {
	                                                                          // Standard-Seite 1
	                                                                          ((Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender()).performCommand(
			                                                                          "npc exceptions 1");
	                                                                          // The argument-less form redispatches "npc
	                                                                          // exceptions 1" as the player, so a bare call lands
	                                                                          // on page 1. performCommand takes the command
	                                                                          // without a leading slash and runs it through the
	                                                                          // same tree and the npc.admin check again. The cast
	                                                                          // means this form only works for a Player sender.
	                                                                          return 1;
                                                                          })
                                                                          .then(
                                                                                LiteralArgumentBuilder.<Object>literal("show")
                                                                                                      .then(
	                                                                                                          RequiredArgumentBuilder.<Object,
                                                                                                          String>argument("name",
                                                                                                                          StringArgumentType.word())
                                                                                                                                 .executes(ctx -> {
		                                                                                                                                 Player player = (Player) new WrappedCommandSourceStack(ctx.getSource())
				                                                                                                                                                             .getBukkitSender();
		                                                                                                                                 // word() reads a single unquoted token, so the name
		                                                                                                                                 // has to be typed as it appears in the listing rows
		                                                                                                                                 // for the map lookup to find it.
		                                                                                                                                 String name = StringArgumentType.getString(
				                                                                                                                                 ctx,
				                                                                                                                                 "name");
		                                                                                                                                 // A name with no entry and a name typed wrongly are
		                                                                                                                                 // handled the same way: get returns null and the
		                                                                                                                                 // not-found message is sent.
		                                                                                                                                 Exception exception = NpcManager.loadExceptions.get(
				                                                                                                                                 name);
		                                                                                                                                 if (exception == null)
		                                                                                                                                 {
			                                                                                                                                 // No sound plays in either outcome of this branch;
			                                                                                                                                 // only the localized text reports the result.
			                                                                                                                                 LocalizedMessage.sendMessage(
					                                                                                                                                 player,
					                                                                                                                                 "command.exceptions.not-found",
					                                                                                                                                 true);
		                                                                                                                                 }
		                                                                                                                                 else
		                                                                                                                                 {
			                                                                                                                                 // printStackTrace writes to standard error, which
			                                                                                                                                 // goes to the server console rather than to the
			                                                                                                                                 // player's chat. The player only receives a notice
			                                                                                                                                 // that the trace was printed.
			                                                                                                                                 exception.printStackTrace();
			                                                                                                                                 LocalizedMessage.sendMessage(
					                                                                                                                                 player,
					                                                                                                                                 "command.exceptions.show",
					                                                                                                                                 true);
		                                                                                                                                 }
		                                                                                                                                 return 1;
	                                                                                                                                 })
                                                                                                      )
                                                                          )
                                                                          .then(
                                                                                LiteralArgumentBuilder.<Object>literal("delete")
                                                                                                      .then(RequiredArgumentBuilder.<Object,
                                                                                                              String>argument("name",
                                                                                                                              StringArgumentType.word())
                                                                                                                                   .executes(ctx -> {
		                                                                                                                                   Player player = (Player) new WrappedCommandSourceStack(ctx.getSource())
				                                                                                                                                                               .getBukkitSender();
		                                                                                                                                   // The name is read with the same word() rule as in
		                                                                                                                                   // show, so a typed name and a click on a listing
		                                                                                                                                   // button reach this branch in the same form.
		                                                                                                                                   String name = StringArgumentType.getString(
				                                                                                                                                   ctx, "name");
		                                                                                                                                   // The map entry is removed first, and the file under
		                                                                                                                                   // the data folder's NPC directory is touched only if
		                                                                                                                                   // an entry was actually removed. An unknown name
		                                                                                                                                   // therefore never reaches the disk. The name is
		                                                                                                                                   // resolved as a path inside that NPC directory.
		                                                                                                                                   if (NpcManager.loadExceptions.remove(
				                                                                                                                                   name) != null)
		                                                                                                                                   {
			                                                                                                                                   // The file is found by the same name as the map key,
			                                                                                                                                   // inside the NPC folder of the plugin's data folder.
			                                                                                                                                   // The boolean returned by File.delete is not read,
			                                                                                                                                   // so the reply below depends only on the map
			                                                                                                                                   // removal.
			                                                                                                                                   NpcPlugin.plugin.getDataFolder()
			                                                                                                                                                   .toPath()
			                                                                                                                                                   .resolve(
					                                                                                                                                                   "NPC")
			                                                                                                                                                   .resolve(
					                                                                                                                                                   name)
			                                                                                                                                                   .toFile()
			                                                                                                                                                   .delete();
			                                                                                                                                   LocalizedMessage.sendMessage(
					                                                                                                                                   player,
					                                                                                                                                   "command.exceptions.deleted",
					                                                                                                                                   true);
		                                                                                                                                   }
		                                                                                                                                   else
		                                                                                                                                   {
			                                                                                                                                   // Sent when remove returned null, which means no
			                                                                                                                                   // entry had that key. Nothing on disk is touched in
			                                                                                                                                   // that case.
			                                                                                                                                   LocalizedMessage.sendMessage(
					                                                                                                                                   player,
					                                                                                                                                   "command.exceptions.not-found",
					                                                                                                                                   true);
		                                                                                                                                   }
		                                                                                                                                   return 1;
	                                                                                                                                   })
                                                                                                      )
                                                                          )
                                              )
	                                              .then(
                                                    LiteralArgumentBuilder.<Object>literal("update")
                                                                          .executes(ctx -> {
	                                                                          // The notice is built from Prefix.PREFIX and fixed
	                                                                          // English text instead of a LocalizedMessage key, so
	                                                                          // it is the same for every player language.
	                                                                          Player player = (Player) new WrappedCommandSourceStack(ctx.getSource()).getBukkitSender();
	                                                                          // The notice is sent before the check starts, so the
	                                                                          // player always sees it first. Any result the player
	                                                                          // receives comes from UpdateChecker, not from this
	                                                                          // handler.
	                                                                          player.sendMessage(
			                                                                          Prefix.PREFIX + ChatColor.GRAY + "Checking for updates...");

	                                                                          // This runs on each use of the command regardless of
	                                                                          // the auto-update setting in NpcApi.config.
	                                                                          UpdateChecker.checkForUpdates(player, true);
	                                                                          // The result is 1 whatever the check finds, since
	                                                                          // this handler does not read any outcome from
	                                                                          // checkForUpdates.
	                                                                          return 1;
                                                                          })
                                              )
                                              .then(PathCommand.pathCommand())
                                              .then(CreateCommand.buildCreateNode())
                                              .then(EditCommand.editCommand())
                                              .then(MoveCommand.moveCommand())
                                              .then(MovementCommand.movementCommand())
                                              .then(VariableCommand.variableCommand())
                                              .then(WaitCommand.waitCommand())
                        );

        // "execute ... do" forks back into the registered root node, so it is added once that
        // node exists.
        CommandNode<Object> npcRoot = CommandManager.DISPATCHER.getRoot().getChild("npc");
        // getChild returns null when the root has no child named npc, so this lookup works only
        // after the registration above. The same root node is passed in as the node that the
        // execute branch leads back into.
        npcRoot.addChild(NpcExecuteCommand.executeCommand(npcRoot));
    }

	/**
	 * Stellt eine Vorschlagsfunktion für UUIDs von NPCs bereit.
	 * Diese Methode generiert Vorschläge für Brigadier-Integrationen (z. B. für Befehle),
	 * basierend auf den aktuellen Benutzereingaben. Die UUIDs der NPCs werden gefiltert,
	 * um nur diejenigen anzuzeigen, die mit dem bisher eingegebenen Text übereinstimmen.
	 *
	 * @param context Der aktuelle Befehlkontext. Dies beinhaltet Informationen über die Eingabeargumente.
	 * @param builder Der {@link SuggestionsBuilder}, der dynamisch Vorschläge für gefundene NPCs hinzufügt.
	 * @return Ein {@link CompletableFuture}, das die zusammengesetzten Vorschläge als {@link Suggestions} zurückgibt.
	 */
	@NotNull
	private static CompletableFuture<Suggestions> uuidSuggestions(@NotNull CommandContext<?> context,
																  @NotNull SuggestionsBuilder builder)
	{
		// Both sides are compared in lower case, so a prefix typed in upper case still matches,
		// and an empty prefix suggests every NPC. The inserted text is the UUID's toString form,
		// and the tooltip is the NPC's name flattened to plain text. Every NPC in
		// NpcManager.getList() is checked each time suggestions are requested.
		for (NPC npc : NpcManager.getList())
			if (npc.getUUID().toString().toLowerCase()
			       .startsWith(builder.getRemainingLowerCase()))
				builder.suggest(npc.getUUID().toString(), new LiteralMessage(npc.getName()
				                                                                                         .toLegacyNoColor(false)));

		// All suggestions are gathered synchronously before returning, so buildFuture hands back
		// an already completed future.
		return builder.buildFuture();
	}

	/**
	 * Checks whether a player holds a permission, as the {@code $self.permission.<node>}
	 * placeholder of expressions asks. Operators pass like in the other npc.admin checks.
	 *
	 * @param player     The player to check.
	 * @param permission The permission node, e.g. "npc.admin".
	 * @return true if the player is an operator or has the permission.
	 */
	public static boolean checkPermission(Player player, String permission)
	{
		// isOp is tested first and short-circuits, so for an operator the result is true without
		// hasPermission being called. For anyone else the result is exactly
		// hasPermission(permission).
		return player.isOp() || player.hasPermission(permission);
	}

}
