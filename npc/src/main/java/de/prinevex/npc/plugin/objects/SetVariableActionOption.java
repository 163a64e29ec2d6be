/*
 * Lets a player set up an NPC click action that evaluates a numeric expression and stores the
 * result under a name in one of three stores. getClickAction opens a 27-slot menu built by
 * getInventory, where slot 11 cycles the store, slot 13 edits the name and slot 15 edits the
 * expression, either in a dialog or in a chat conversation depending on server version. Each edit
 * writes the same VariableOption back into data.actionInstance().param and marks the NPC changed.
 * When a player interacts with the NPC, the handler from getAction calls save on the chosen store.
 * The stores are a shared map backed by a YAML file (GlobalVariable), NPC custom data
 * (InstanceVariable) and the player's persistent data container (LocalVariable), and GsonAdapter
 * turns an option into JSON and back.
 */
package de.prinevex.npc.plugin.objects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.events.NpcInteractEvent;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.enums.ChatFormat;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.gui.NpcActionGUI;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.parser.Value;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.builder.InventoryBuilder;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.conversations.Conversable;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a plugin action that assigns a value to a variable.
 * <p>
 * This implementation provides a user interface (menu and chat/dialog input)
 * to configure the targeted variable name, the scope or class where the variable
 * should be saved (GlobalVariable, InstanceVariable, LocalVariable), and the
 * dynamic value expression using {@link Value}.
 */
public final class SetVariableActionOption extends AbstractPluginActionOption<SetVariableActionOption.VariableOption<?>>
{
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Retrieves the static plugin action instance paired with this configuration class.
	 *
	 * @return Action definition instance.
	 */
	@NotNull
	static NpcClickActionImpl.PluginActionOptions<VariableOption<?>> getVariableAction()
	{
		// getOption receives this class and a constructor reference, so the action definition is
		// tied to SetVariableActionOption instances.
		return getOption(SetVariableActionOption.class, SetVariableActionOption::new);
	}

	/**
	 * Requests value input from the player, using a chat conversation for Minecraft < 1.21.6
	 * or a dialog overlay for newer versions.
	 *
	 * @param player     The player interacting with the GUI.
	 * @param value      The previous input to pre-populate the text field.
	 * @param doneAction The callback to execute with the entered value string (or null if cancelled).
	 */
	public static void requestValue(@NotNull Player player, @Nullable Value value, @NotNull Consumer<String> doneAction)
	{
		// The early return keeps the dialog and the chat conversation from both opening; the
		// dialog is prefilled with the old expression's display string, or nothing when no value
		// exists yet.
		if(!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
		{
			openValueDialog(player, doneAction, null, value == null ? null : value.getDisplayString());
			return;
		}

		// Typing "cancel" ends the conversation without a graceful exit, which the abandoned
		// listener below treats as a cancellation; local echo is off, so the typed text is not
		// repeated back to the player.
		new ConversationManager(NpcPlugin.plugin).withModality(false).withLocalEcho(false).withEscapeSequence("cancel")
				.addConversationAbandonedListener(abandonedEvent ->
				{
					Player player1 = (Player) abandonedEvent.getContext().getForWhom();

					// Only a non-graceful end plays the refusal sound and sends a message: the
					// timeout text, with the configured input time, when the inactivity canceller
					// ended it, and the cancel text otherwise.
					if(!abandonedEvent.gracefulExit())
					{
						player1.playSound(player1.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
						ConversationContext context = abandonedEvent.getContext();

						if(!(abandonedEvent.getCanceller() instanceof InactivityConversationCanceller))
							LocalizedMessage.sendMessage((Player) context.getForWhom(), "actions.variable.value.input.cancelled", true);
						else
							LocalizedMessage.sendMessage((Player) context.getForWhom(), "actions.variable.value.input.timeout", true, NpcApi.config.inputTime());
					}

					// The callback is scheduled on the main server thread and handed null, so
					// every caller must treat null as "no new input" and reopen its own menu.
					Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> doneAction.accept(null));
				}).withFirstPrompt(new Prompt()
				{
					@Override
					public boolean blocksForInput(@NotNull ConversationContext context)
					{
						// Without a previous value there is nothing to suggest; the method still
						// returns true so the prompt waits for chat input.
						if(value == null)
							return true;

						// Sends a clickable line whose click puts the old expression into the
						// player's chat box, so it can be edited instead of retyped.
						WrappedServerPlayer.fromPlayer(((Player) context.getForWhom()))
								.sendRawMessage(WrappedComponent.parseFromLegacy(LocalizationManager.get((Player) context.getForWhom(), "actions" +
												".variable" + ".value.input.edit.text")).setFormats(ChatFormat.ITALIC, ChatFormat.GREEN)
										.withClickEvent(WrappedComponent.ClickEvent.create(WrappedComponent.ClickEvent.ClickAction.SUGGEST_COMMAND,
												value.getDisplayString())).withHoverEvent(WrappedComponent.HoverEvent.create(
												WrappedComponent.create(LocalizationManager.get(((Player) context.getForWhom()), "actions.variable" +
														".value.input.edit.hover")).setFormats(ChatFormat.GRAY, ChatFormat.ITALIC))));

						return true;
					}

					@Override
					public @NotNull String getPromptText(@NotNull ConversationContext context)
					{
						// acceptInput stores a validation error here before returning this; it is
						// cleared on first display, so the repeated prompt shows only the error
						// once and the normal instructions again after that.
						String error = (String) context.getSessionData("error");

						if(error != null)
						{
							context.setSessionData("error", null);
							return Prefix.PREFIX + ChatColor.RED + error;
						}

						return Prefix.PREFIX + LocalizationManager.get((Player) context.getForWhom(), "actions.variable.value.input.prompt") + "\n" +
								LocalizationManager.get((Player) context.getForWhom(), "misc.type.cancel");
					}

					@Override
					public @Nullable Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
					{
						Player player = (Player) context.getForWhom();
						// Returning this repeats the same prompt, so blank input never reaches the
						// callback.
						if(input == null || input.trim().isEmpty())
						{
							player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
							LocalizedMessage.sendMessage(player, "actions.variable.value.input.empty", true);
							return this;
						}

						// Removes newlines that lie outside double quotes: the lookahead needs an
						// even number of quotes up to the end. For a\n"b\nc" the first newline has
						// two quotes after it and is removed, while the second has one and is
						// kept.
						input = input.trim().replaceAll("\n(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", "");

						// An empty Optional means the expression is valid; a present one carries
						// the message shown to the player. The chat path passes false here, the
						// dialog path passes true.
						Optional<String> isValid = Value.isExpressionValid(input, false, player);

						if(isValid.isPresent())
						{
							context.setSessionData("error", isValid.get());
							return this;
						}

						// The callback gets the trimmed, newline-stripped text, not the raw input.
						doneAction.accept(input);

						return END_OF_CONVERSATION;
					}
				}).buildConversation(player).begin();
	}

	/**
	 * Each failed attempt opens a fresh dialog by calling itself with an error text and the
	 * player's raw input, so the entered text is kept for correction; the back button hands null
	 * to the callback.
	 */
	private static void openValueDialog(@NotNull Player player, @NotNull Consumer<String> doneAction, @Nullable String error, @Nullable String input)
	{
		DialogMenu.defaultErrorDialog(player, input, error, player1 -> doneAction.accept(null), (player1, s) ->
		{
			if(s == null || s.trim().isEmpty())
			{
				openValueDialog(player1, doneAction, LocalizationManager.get(player1, "actions.variable.value.input.empty"), s);
				return;
			}

			// Same quote-aware newline removal as the chat path; only the modified text is
			// validated and passed on.
			String modified = s.trim().replaceAll("\n(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", "");

			Optional<String> isValid = Value.isExpressionValid(modified, true, player1);

			if(isValid.isPresent())
			{
				// On a validation error the raw text s, not the modified one, is put back into the
				// field, so the player sees exactly what was typed.
				openValueDialog(player1, doneAction, ChatColor.RED + isValid.get(), s);
				return;
			}

			doneAction.accept(modified);
		}, LocalizationManager.get(player, "actions.variable.value.input.prompt"), LocalizationManager.get(player, "misc.ok"),
				LocalizationManager.get(player, "misc.back"), LocalizationManager.get(player, "actions.variable.value.title"));
	}

	/**
	 * The back button returns to the option menu without changing the name; a rejected name
	 * reopens this dialog with the localized error.
	 */
	private void openNameDialog(@NotNull Player player, @NotNull VariableOption<?> option,
			@NotNull NpcClickActionImpl.PluginActionOptions.PluginActionData data, @Nullable String error)
	{
		DialogMenu.defaultErrorDialog(player, option.name == null ? null : option.name, error, player1 -> player1.openInventory(getInventory(data, option)),
				(player1, s) ->
				{
					// A name must start with a letter or underscore and continue with letters,
					// digits or underscores: "_count2" passes, "2count" and "my-var" do not.
					if(!s.matches("^[a-zA-Z_][a-zA-Z0-9_]*$"))
					{
						player1.playSound(player1.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
						openNameDialog(player1, option, data, LocalizationManager.get(player1, "actions.variable.name.input.error"));
						return;
					}

					// setName changes the option in place and returns it, and that same object is
					// stored as the action's parameter; markChange flags the NPC as changed.
					data.actionInstance().param = Var.unsafeCast(option.setName(s));
					data.npc().markChange();
					player1.openInventory(getInventory(data, option));
					player1.playSound(player1.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.2f);
				}, LocalizationManager.get(player, "actions.variable.name.input.prompt"), LocalizationManager.get(player, "misc.ok"),
				LocalizationManager.get(player, "misc.back"), LocalizationManager.get(player, "actions.variable.name.title"));
	}

	/**
	 * Builds a new menu from the current option state each time, so reopening it after an edit
	 * shows the updated lore.
	 */
	@NotNull
	private Inventory getInventory(NpcClickActionImpl.PluginActionOptions.PluginActionData data, VariableOption<?> option)
	{
		Player player = ((Player) data.event().getWhoClicked());

		InventoryBuilder builder = new InventoryBuilder(data.npc(), 27, data.npc().getName(player).toLegacy(false) + ChatColor.DARK_GRAY + " >> " +
				ChatColor.stripColor(LocalizationManager.get(player, "menu.option.click-action.title")) + ChatColor.DARK_GRAY + " >> " +
				ChatColor.stripColor(LocalizationManager.get(player, "actions.variable.title")));
		// The back arrow returns to the action list with the same NPC, teleport flag, page and
		// implementation taken from data.
		builder.setArrowLeft(LocalizationManager.get(player, "misc.back"), inventoryClickEvent ->
		{
			inventoryClickEvent.setCancelled(true);
			Player p = (Player) inventoryClickEvent.getWhoClicked();
			p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1);
			p.openInventory(NpcActionGUI.getActionInventory(data.npc(), p, data.withTeleport(), data.page(), data.impl()));
		});

		// Global maps to a chest, instance to a dropper, and any other store (here the local one)
		// to an ender chest.
		Material variableTypeMaterial = option.variableClass.getClass() == GlobalVariable.class ? Material.CHEST :
				option.variableClass.getClass() == InstanceVariable.class ? Material.DROPPER : Material.ENDER_CHEST;

		List<String> typeLore = new ArrayList<>();

		// Lists every store in variableClasses order and marks the current one in gold with "> ".
		// The localization key drops "variable" from the lowercased class name: "GlobalVariable"
		// becomes "globalvariable", then "global", giving "actions.variable.type.global".
		for(Variable variable : Variable.variableClasses)
		{
			String name = LocalizationManager.get(player, "actions.variable.type." + variable.getClass().getSimpleName().toLowerCase().replace(
					"variable", ""));
			if(option.variableClass.getClass() == variable.getClass())
				typeLore.add(ChatColor.GOLD + "> " + name);
			else
				typeLore.add(ChatColor.GRAY + " " + name);
		}

		List<String> descriptionLore = new ArrayList<>();
		String descriptionKey =
				"actions.variable.type." + option.variableClass.getClass().getSimpleName().toLowerCase().replace("variable", "") + ".description";
		String description = LocalizationManager.get(player, descriptionKey);
		// The description lines are appended only when the lookup is non-null and differs from the
		// key itself, so a lookup that returns the key counts as no description; a blank line
		// separates them from the store list.
		if(description != null && !description.equals(descriptionKey))
		{
			descriptionLore.add("");
			descriptionLore.addAll(Arrays.stream(description.split("\n")).toList());
		}
		typeLore.addAll(descriptionLore);

		builder.setItem(11, new ItemBuilder(variableTypeMaterial).setName(LocalizationManager.get(player, "actions.variable.type.title"))
				.setLore(typeLore).setClickHandler(event ->
				{
					event.setCancelled(true);
					Player clicker = (Player) event.getWhoClicked();

					// indexOf compares with equals, which Variable does not override, so it
					// matches the same singleton instances that deserialization and the default
					// constructor use.
					int current = Variable.variableClasses.indexOf(option.variableClass);

					// Left click moves forward and any other click moves back, both wrapping. With
					// the three stores local, instance, global: global is index 2, left gives
					// (2+1)%3 = 0 (local), and right from local gives -1, which wraps to 2
					// (global). A missing match (-1) goes to 0 on left and to the last store on
					// right.
					if(event.getClick().isLeftClick())
					{
						current = (current + 1) % Variable.variableClasses.size();
						clicker.playSound(clicker.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1);
					}
					else
					{
						current--;
						if(current < 0)
						{
							current = Variable.variableClasses.size() - 1;
						}
						clicker.playSound(clicker.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 0.8f);
					}

					Variable newClass = Variable.variableClasses.get(current);
					// The new store is written into the option and the option back into the action
					// parameter before the icon is rebuilt from option.variableClass.
					data.actionInstance().param = Var.unsafeCast(option.setVariableClass(Var.unsafeCast(newClass)));

					// Recomputes the same material and lore as above for the new store, because
					// the clicked item is changed in place instead of the menu being rebuilt.
					Material m = option.variableClass.getClass() == GlobalVariable.class ? Material.CHEST :
							option.variableClass.getClass() == InstanceVariable.class ? Material.DROPPER : Material.ENDER_CHEST;

					List<String> modifiedLore = new ArrayList<>();

					for(Variable variable : Variable.variableClasses)
					{
						String name = LocalizationManager.get(player, "actions.variable.type." + variable.getClass().getSimpleName().toLowerCase(
								).replace("variable", ""));
						if(option.variableClass.getClass() == variable.getClass())
							modifiedLore.add(ChatColor.GOLD + "> " + name);
						else
							modifiedLore.add(ChatColor.GRAY + " " + name);
					}

					List<String> newDescriptionLore = new ArrayList<>();
					String newDescriptionKey =
							"actions.variable.type." + option.variableClass.getClass().getSimpleName().toLowerCase().replace("variable", "") +
									".description";
					String newDescription = LocalizationManager.get(player, newDescriptionKey);
					if(newDescription != null && !newDescription.equals(newDescriptionKey))
					{
						newDescriptionLore.add("");
						newDescriptionLore.addAll(Arrays.stream(newDescription.split("\n")).toList());
					}
					modifiedLore.addAll(newDescriptionLore);

					// Only the clicked stack's type and lore change, and its display name stays;
					// nothing is updated when the click has no current item or the item has no
					// meta.
					ItemStack currentItem = event.getCurrentItem();
					if(currentItem != null)
					{
						currentItem.setType(m);
						ItemMeta meta = currentItem.getItemMeta();
						if(meta != null)
						{
							meta.setLore(modifiedLore);
							currentItem.setItemMeta(meta);
						}
					}
					data.npc().markChange();
				}).build());

		// The name item shows the current name, or the not-set text when the name is null or
		// blank.
		builder.setItem(13,
				new ItemBuilder(Material.NAME_TAG).setName(LocalizationManager.get(player, "actions.variable.name.title")).setLore(LocalizationManager.get(player, "actions.variable.name.value", (option.name != null && !option.name.isBlank() ? option.name : LocalizationManager.get(player, "misc.not-set")))).setClickHandler(event ->
				{
					event.setCancelled(true);
					event.getWhoClicked().closeInventory();
					((Player) event.getWhoClicked()).playSound(event.getWhoClicked().getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.7f, 1);

					// From 1.21.6 on, the name is edited in a dialog and the chat conversation
					// below is skipped.
					if(!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
					{
						openNameDialog((Player) event.getWhoClicked(), option, data, null);
						return;
					}

					// Unlike the value conversation, this one ends by timeout after the configured
					// input time, which the listener reports through the timeout message.
					new ConversationManager(NpcPlugin.plugin).withModality(false).withLocalEcho(false).withEscapeSequence("cancel")
							.withTimeout(NpcApi.config.inputTime()).addConversationAbandonedListener(abandonedEvent ->
							{
								Player player1 = (Player) abandonedEvent.getContext().getForWhom();
								if(!abandonedEvent.gracefulExit())
								{
									player1.playSound(player1.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
									ConversationContext context = abandonedEvent.getContext();

									if(!(abandonedEvent.getCanceller() instanceof InactivityConversationCanceller))
										LocalizedMessage.sendMessage(((Player) context.getForWhom()), "actions.variable.name.input.cancelled", true);
									else
										LocalizedMessage.sendMessage(((Player) context.getForWhom()), "actions.variable.name.input.timeout", true,
												NpcApi.config.inputTime());
								}

								// Runs on every end of the conversation, successful or not, and
								// reopens the menu one tick later on the main thread so the lore
								// shows the new name.
								Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> player1.openInventory(getInventory(data, option)));
							}).withFirstPrompt(new Prompt()
							{
								@Override
								public boolean blocksForInput(@NotNull ConversationContext context)
								{
									// The clickable suggestion is sent only when a non-empty name
									// already exists.
									if(option.name == null || option.name.isEmpty())
										return true;

									WrappedServerPlayer.fromPlayer(((Player) context.getForWhom())).sendRawMessage(WrappedComponent.parseFromLegacy(LocalizationManager.get(((Player) context.getForWhom()), "actions" +
													".variable.name.input.edit.text")).setFormats(ChatFormat.ITALIC, ChatFormat.GREEN)
											.withClickEvent(WrappedComponent.ClickEvent.create(WrappedComponent.ClickEvent.ClickAction.SUGGEST_COMMAND, option.name))
											.withHoverEvent(WrappedComponent.HoverEvent.create(WrappedComponent.create(LocalizationManager.get(((Player) context.getForWhom()), "actions" +
													".variable" + ".name.input.edit.hover")).setFormats(ChatFormat.GRAY, ChatFormat.ITALIC))));
									return true;
								}

								@Override
								public @NotNull String getPromptText(@NotNull ConversationContext context)
								{
									return Prefix.PREFIX + LocalizationManager.get(((Player) context.getForWhom()), "actions.variable.name.input.prompt") + "\n" + LocalizationManager.get(((Player) context.getForWhom()), "misc.type.cancel");
								}

								@Override
								public @Nullable Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
								{
									Player player = (Player) context.getForWhom();
									if(input == null || input.trim().isEmpty())
									{
										player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
										LocalizedMessage.sendMessage(player, "actions.variable.name.input.empty", true);
										return this;
									}

									// The pattern is checked against the untrimmed input, so a
									// name typed with leading or trailing spaces is rejected even
									// though the blank check above trims.
									if(!input.matches("^[a-zA-Z_][a-zA-Z0-9_]*$"))
									{
										player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
										player.sendMessage(LocalizationManager.get(player, "actions.variable.name.input.error"));
										return this;
									}

									// The menu is not reopened here; the abandoned listener above
									// does that once the conversation ends.
									data.actionInstance().param = Var.unsafeCast(option.setName(input));
									data.npc().markChange();

									player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.2f);
									LocalizedMessage.sendMessage(player, "actions.variable.name.set", true, input);
									return END_OF_CONVERSATION;
								}
							}).buildConversation(((Conversable) data.event().getWhoClicked())).begin();
				}).build());

		// The value item shows the expression's display string, or the not-set text when no value
		// exists.
		builder.setItem(15, new ItemBuilder(Material.WRITABLE_BOOK).setName(LocalizationManager.get(
				player, "actions.variable.value.title")).setLore(LocalizationManager.get(player, "actions.variable.value.value", (option.value == null ?
				LocalizationManager.get(player, "misc.not-set") : option.value.getDisplayString()))).setClickHandler(event ->
		{
			event.setCancelled(true);
			event.getWhoClicked().closeInventory();
			((Player) event.getWhoClicked()).playSound(event.getWhoClicked().getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.7f, 1);

			// The current value is passed so the input can be prefilled or suggested; the callback
			// receives either the validated text or null.
			requestValue((Player) event.getWhoClicked(), option.getValue(), input ->
			{
				// Null or blank means cancelled or abandoned, so the menu reopens with the option
				// unchanged.
				if(input == null || input.trim().isEmpty())
				{
					event.getWhoClicked().openInventory(getInventory(data, option));
					return;
				}

				// Value.of builds the expression from the accepted text, and the option is stored
				// back as the action parameter before the NPC is marked changed.
				data.actionInstance().param = Var.unsafeCast(option.setValue(Value.of(input)));
				data.npc().markChange();

				((Player) event.getWhoClicked()).playSound(event.getWhoClicked().getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
				LocalizedMessage.sendMessage(event.getWhoClicked(), "actions.variable.value.set", true, input);

				event.getWhoClicked().openInventory(getInventory(data, option));
			});
		}).build());

		return builder.fillOut().build();
	}

	@Override
	String getName()
	{
		return "variable";
	}

	@Override
	VariableOption<?> getDefaultValue()
	{
		// No default option exists: getClickAction creates one on first use, and getIcon and
		// getAction both accept null.
		return null;
	}

	@Override
	NpcClickAction getAction(VariableOption<?> option)
	{
		// The handler does nothing without an option or a name; a missing value produces a message
		// only for operators or holders of npc.admin.
		return npcInteractEvent ->
		{
			if(option == null || option.name == null)
				return;

			if(option.value == null)
			{
				if(npcInteractEvent.getPlayer().isOp() || npcInteractEvent.getPlayer().hasPermission("npc.admin"))
					LocalizedMessage.sendMessage(npcInteractEvent.getPlayer(), "actions.variable.missing.value", true);

				return;
			}

			try
			{
				// save evaluates the expression for this interaction and writes it to the chosen
				// store.
				option.variableClass.save(option, npcInteractEvent);
			}
			catch(ArithmeticException e)
			{
				if(npcInteractEvent.getPlayer().isOp() || npcInteractEvent.getPlayer().hasPermission("npc.admin"))
				{
					npcInteractEvent.getPlayer().sendMessage(Prefix.PREFIX + e.getMessage());
				}
			}
			catch(Exception e)
			{
				if(npcInteractEvent.getPlayer().isOp() || npcInteractEvent.getPlayer().hasPermission("npc.admin"))
				{
					LocalizedMessage.sendMessage(npcInteractEvent.getPlayer(), "actions.variable.error.unknown", true, option.name, e.getMessage());
				}
			}
		};
	}

	@Override
	ItemBuilder getIcon(VariableOption<?> option, Player player)
	{
		// The lore uses one of three templates: an empty one for no option, a short one with the
		// full display string, and a long one for strings of 23 or more characters that shows only
		// the first 20. A 25-character expression shows 20 characters; a 22-character one is shown
		// whole.
		String variableTypeName = option == null || option.variableClass == null ? LocalizationManager.get(player, "misc.not-set") :
				LocalizationManager.get(player, "actions.variable.type." + option.variableClass.getClass().getSimpleName().toLowerCase().replace(
						"variable", ""));

		String variableName = option == null || option.name == null || option.name.isBlank() ?
				LocalizationManager.get(player, "misc.not-set") : option.name;

		return new ItemBuilder(Material.PAPER).addLore(
				option == null ? LocalizationManager.get(player, "actions.variable.value.empty", LocalizationManager.get(player, "misc.not-set")) :
						option.value == null ? LocalizationManager.get(player, "actions.variable.value.short", variableTypeName, variableName,
								LocalizationManager.get(player, "misc.not-set")) :
								option.value.getDisplayString().length() >= 23 ? LocalizationManager.get(player, "actions.variable.value.long",
										variableTypeName, variableName, option.value.getDisplayString().substring(0, 20)) :
										LocalizationManager.get(player, "actions.variable.value.short", variableTypeName, variableName,
												option.value.getDisplayString()));
	}

	@Override
	VariableOption<?> getClickAction(VariableOption<?> option, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
	{
		// A first click creates an option with no name, no value and the global store; the menu is
		// opened for it and the same object is returned.
		if(option == null)
			option = new VariableOption<>();

		Player player = (Player) data.event().getWhoClicked();
		player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1);
		player.openInventory(getInventory(data, option));
		return option;
	}

	@Override
	@NotNull
	Class<VariableOption<?>> getParamClass()
	{
		// The raw VariableOption class is cast to the wildcard-parameterized class type that the
		// parent requires.
		return Var.unsafeCast(VariableOption.class);
	}

	public interface IValue
	{
		@Nullable
		Value getValue();
	}

	/**
	 * Exactly three stores are permitted, each a single shared instance; the order of
	 * variableClasses sets both the lookup priority in findVariable and the cycling order in the
	 * menu.
	 */
	public abstract static sealed class Variable implements Serializable permits LocalVariable, InstanceVariable, GlobalVariable
	{

		@Serial
		private static final long serialVersionUID = 1L;
		/**
		 * Order is local, instance, global.
		 */
		public static List<? extends Variable> variableClasses = List.of(LocalVariable.local(), InstanceVariable.instance(), GlobalVariable.global());

		/**
		 * The first store that holds the name wins, so a player's local value hides an instance or
		 * global value with the same name.
		 */
		public static Optional<BigDecimal> findVariable(String name, NpcInteractEvent action)
		{
			for(Variable permittedSubclass : variableClasses)
			{
				Optional<BigDecimal> found = findVariable(name, action, permittedSubclass);

				if(found.isPresent())
					return found;
			}

			return Optional.empty();
		}

		/**
		 * A null default makes load return null for a missing name, which ofNullable turns into
		 * empty; any exception thrown by load, such as a non-numeric stored string, is also
		 * reported as empty.
		 */
		public static <V extends Variable> Optional<BigDecimal> findVariable(String name, NpcInteractEvent action, V variableClass)
		{
			try
			{
				// Call the value loader
				return Optional.ofNullable(variableClass.load(name, action, null));
			}
			catch(Exception ignored)
			{
			}

			return Optional.empty();
		}

		@NotNull
		public static String asString(@NotNull BigDecimal bigDecimal)
		{
			// A non-zero fractional part keeps the plain decimal form; otherwise only the integer
			// part is printed. 2.50 gives "2.50", 3.00 gives "3", and 1E+3 (negative scale) gives
			// "1000".
			if(bigDecimal.scale() > 0 && bigDecimal.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0)
			{
				return bigDecimal.toPlainString();
			}

			return bigDecimal.toBigInteger().toString();
		}

		/**
		 * Returns the stored number for the name, or defaultValue when this store has none.
		 */
		@Nullable
		public abstract BigDecimal load(String name, NpcInteractEvent event, @Nullable BigDecimal defaultValue);

		public abstract void save(VariableOption<?> option, NpcInteractEvent event) throws ArithmeticException;

		public abstract boolean delete(String name, NpcInteractEvent event);

		public abstract Map<String, BigDecimal> list(NpcInteractEvent event);

	}

	public static final class GlobalVariable extends Variable
	{

		@Serial
		private static final long serialVersionUID = 1L;

		/**
		 * One map and one YAML file in the plugin's data folder shared by every global variable;
		 * the file is read once when the class is initialized, and loadAll fills the map from it.
		 */
		private static final Map<String, BigDecimal> variables;
		private static final File file;
		private static final YamlConfiguration config;

		static
		{
			variables = new HashMap<>();
			file = new File(NpcPlugin.plugin.getDataFolder(), "global-variables.yml");
			config = YamlConfiguration.loadConfiguration(file);
		}

		private static GlobalVariable INSTANCE;

		private GlobalVariable()
		{
		}

		public static GlobalVariable global()
		{
			// The instance is created on first call and reused, so class and identity comparisons
			// elsewhere match it.
			return INSTANCE = INSTANCE == null ? new GlobalVariable() : INSTANCE;
		}

		public static void saveAll()
		{
			// Copies every map entry into the configuration and writes the file; a name with dots
			// becomes a nested YAML path. An IOException is printed only when debug is on and
			// otherwise ignored.
			variables.forEach(config::set);
			try
			{
				config.save(file);
			}
			catch(IOException e)
			{
				if(NpcApi.config.debug())
					e.printStackTrace();
			}
		}

		public static void loadAll()
		{
			variables.clear();
			// Every stored value, under its full key (a dotted name nests), is parsed as a number
			// from its string form. One non-numeric entry throws out of loadAll and leaves the map
			// partly filled, because it was cleared first.
			config.getKeys(true).forEach(s -> {
				if(!config.isConfigurationSection(s))
					variables.put(s, new BigDecimal(config.getString(s)));
			});
		}

		@Override
		public BigDecimal load(String name, NpcInteractEvent event, BigDecimal defaultValue)
		{
			// Global names are used exactly as given, without the "variable." prefix the other
			// stores add.
			return variables.getOrDefault(name, defaultValue);
		}

		@Override
		public void save(VariableOption<?> option, NpcInteractEvent event) throws ArithmeticException
		{
			// Only the in-memory map changes here; the value reaches the file on the next saveAll.
			variables.put(option.name, option.value.getValue(event));
		}

		@Override
		public boolean delete(String name, NpcInteractEvent event)
		{
			// Clearing the configuration entry too keeps the next saveAll from writing the deleted
			// name back; the result says whether the map held the name.
			config.set(name, null);
			return variables.remove(name) != null;
		}

		@Override
		public Map<String, BigDecimal> list(NpcInteractEvent event)
		{
			// Returns the backing map itself, so changes made by the caller affect the stored
			// globals.
			return variables;
		}
	}

	public static final class InstanceVariable extends Variable
	{
		@Serial
		private static final long serialVersionUID = 1L;

		private static InstanceVariable INSTANCE;

		private InstanceVariable()
		{
		}

		public static InstanceVariable instance()
		{
			return INSTANCE = INSTANCE == null ? new InstanceVariable() : INSTANCE;
		}

		@Override
		public BigDecimal load(String name, NpcInteractEvent event, BigDecimal defaultValue)
		{
			// Names are normalized to the "variable." prefix, so "score" and "variable.score"
			// address the same custom data entry.
			if(!name.startsWith("variable."))
				name = "variable." + name;

			Object value = event.getNpc().getCustomData(name);

			// The stored object may be a Double (as save writes it), a BigDecimal or a numeric
			// String; any other type or no entry gives defaultValue.
			if(value instanceof Double d)
				return BigDecimal.valueOf(d);

			if(value instanceof BigDecimal)
				return (BigDecimal)value;

			if(value instanceof String s)
				return new BigDecimal(s);

			return defaultValue;
		}

		@Override
		public void save(VariableOption<?> option, NpcInteractEvent event) throws ArithmeticException
		{
			// The value is stored as a double, so precision beyond a double is lost; load turns it
			// back with BigDecimal.valueOf, for example 0.1 comes back as 0.1.
			event.getNpc().addCustomData("variable." + option.name, option.value.getValue(event).doubleValue());
			event.getNpc().markChange();
		}

		@Override
		public boolean delete(String name, NpcInteractEvent event)
		{
			if(!name.startsWith("variable."))
				name = "variable." + name;

			// success is true only when removeCustomData returns non-null; the NPC is marked
			// changed either way.
			boolean success = event.getNpc().removeCustomData(name) != null;
			event.getNpc().markChange();
			return success;
		}

		@Override
		public Map<String, BigDecimal> list(NpcInteractEvent event)
		{
			final String prefix = "variable.";

			// Only String keys with the prefix are kept; the map key drops the prefix and the
			// value is read again through load with zero as the default. For duplicate keys, the
			// first value is kept.
			return event.getNpc().getCustomData().entrySet().stream().filter(entry ->
					{
						Object key = entry.getKey();
						// Check if the key is a String AND starts with the prefix
						return key instanceof String str && str.startsWith(prefix);
					}).collect(Collectors.toMap(entry -> entry.getKey().substring(prefix.length()),
					entry -> load(entry.getKey(), event, BigDecimal.ZERO),
					(existingValue, newValue) -> existingValue));
		}
	}

	public static final class LocalVariable extends Variable
	{

		@Serial
		private static final long serialVersionUID = 1L;

		private static LocalVariable INSTANCE;

		private LocalVariable()
		{
		}

		public static LocalVariable local()
		{
			return INSTANCE = INSTANCE == null ? new LocalVariable() : INSTANCE;
		}

		@Override
		public BigDecimal load(String name, NpcInteractEvent event, BigDecimal defaultValue)
		{
			// Local values live in the interacting player's persistent data under the plugin's
			// namespace, so each player has an own copy; without a player the default is returned.
			if(!name.startsWith("variable."))
				name = "variable." + name;

			if(event.getPlayer() == null)
				return defaultValue;

			NamespacedKey key = new NamespacedKey(NpcPlugin.plugin, name);

			if(!event.getPlayer().getPersistentDataContainer().has(key, PersistentDataType.STRING))
				return defaultValue;

			String value = event.getPlayer().getPersistentDataContainer().get(key, PersistentDataType.STRING);
			// A stored string that is not a number makes the BigDecimal constructor throw
			// NumberFormatException.
			return value != null ? new BigDecimal(value) : defaultValue;
		}

		@Override
		public void save(VariableOption<?> option, NpcInteractEvent event) throws ArithmeticException
		{
			// toPlainString avoids exponent notation, so 1E+3 is stored as "1000" and can be read
			// back by new BigDecimal.
			event.getPlayer().getPersistentDataContainer().set(new NamespacedKey(NpcPlugin.plugin, "variable." + option.name),
					PersistentDataType.STRING, option.value.getValue(event).toPlainString());
		}

		@Override
		public boolean delete(String name, NpcInteractEvent event)
		{
			if(!name.startsWith("variable."))
				name = "variable." + name;

			NamespacedKey key = new NamespacedKey(NpcPlugin.plugin, name);
			// Presence is checked before removal so the return value tells whether a string entry
			// existed.
			boolean b = event.getPlayer().getPersistentDataContainer().has(key, PersistentDataType.STRING);
			event.getPlayer().getPersistentDataContainer().remove(key);
			return b;
		}

		@Override
		public Map<String, BigDecimal> list(NpcInteractEvent event)
		{
			final String PREFIX = "variable.";

			// Keys are filtered on their key part only; the prefix is removed for the result and
			// each value is read back through load with zero as the default.
			return event.getPlayer().getPersistentDataContainer().getKeys().stream().filter(namespacedKey -> namespacedKey.getKey().startsWith(PREFIX))
					.collect(Collectors.toMap(namespacedKey -> namespacedKey.getKey().substring(PREFIX.length()),
							namespacedKey -> load(namespacedKey.getKey(), event, BigDecimal.ZERO),
							(existingValue, newValue) -> existingValue));
		}
	}

	/**
	 * Configuration model data holder for the variable assignment action.
	 *
	 * @param <S> The specific backing implementation for variable scope (Local, Instance, Global).
	 */
	@JsonAdapter(VariableOption.GsonAdapter.class)
	public static class VariableOption<S extends Variable> implements Serializable, IValue
	{
		@Serial
		private static final long serialVersionUID = 1L;

		@Nullable
		private String name;
		@Nullable
		private Value value;
		@NotNull
		private S variableClass;

		/**
		 * Constructs an empty variable configuration.
		 */
		@SuppressWarnings("unchecked")
		public VariableOption()
		{
			this.name = null;
			this.value = null;
			// The global store is the default scope for both new options and deserialized ones.
			this.variableClass = Var.unsafeCast(GlobalVariable.global());
		}

		/**
		 * Private constructor for complete configuration.
		 *
		 * @param name          Internal variable name.
		 * @param value         Value assigned.
		 * @param variableClass Target store.
		 */
		private VariableOption(@NotNull String name, @Nullable Value value, @NotNull S variableClass)
		{
			this.name = name;
			this.value = value;
			this.variableClass = variableClass;
		}

		/**
		 * Constructor wrapper for standard initialization.
		 *
		 * @param name          The defined variable key.
		 * @param value         The dynamic expression body.
		 * @param variableClass The target store.
		 * @param <S>           The specific backing implementation for variable scope.
		 * @return A fully instantiated variable configuration.
		 */
		public static <S extends Variable> VariableOption<S> of(@NotNull String name, @Nullable Value value, @NotNull S variableClass)
		{
			return new VariableOption<>(name, value, variableClass);
		}

		/**
		 * Updates the defined variable name key.
		 *
		 * @param name Key name string.
		 * @return The updated configuration instance for chaining.
		 */
		public VariableOption setName(@NotNull String name)
		{
			this.name = name;
			return this;
		}

		/**
		 * Updates the target storage scope.
		 *
		 * @param variableClass Target scoping type.
		 * @return The updated configuration instance for chaining.
		 */
		public VariableOption setVariableClass(@NotNull S variableClass)
		{
			this.variableClass = variableClass;
			return this;
		}

		/**
		 * Retrieves the dynamic expression model.
		 *
		 * @return Evaluation engine model, or null if unconfigured.
		 */
		@Override
		@Nullable
		public Value getValue()
		{
			return value;
		}

		/**
		 * Assigns a new value expression.
		 *
		 * @param value Evaluation string wrapper, or null to unassign.
		 * @return The updated configuration instance for chaining.
		 */
		public VariableOption setValue(@Nullable Value value)
		{
			this.value = value;
			return this;
		}

		/**
		 * Serialization translation wrapper for caching VariableOption data.
		 */
		public static final class GsonAdapter implements JsonSerializer<VariableOption<?>>, JsonDeserializer<VariableOption<?>>
		{
			@Override
			public JsonElement serialize(VariableOption<?> src, Type typeOfSrc, JsonSerializationContext context)
			{
				JsonObject obj = new JsonObject();

				if(src.name != null)
					obj.addProperty("name", src.name);

				if(src.value != null)
					obj.addProperty("input", src.value.getDisplayString());

				// The store is written as its simple class name, for example "LocalVariable", and
				// the expression as its display string under "input", which deserialize rebuilds
				// with Value.of.
				obj.addProperty("variableClass", src.variableClass.getClass().getSimpleName());
				return obj;
			}

			@Override
			public VariableOption<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
			{
				JsonObject obj = json.getAsJsonObject();
				// A missing or JSON-null name leaves the option without a name.
				String name = obj.has("name") && !obj.get("name").isJsonNull() ? obj.get("name").getAsString() : null;

				// Falls back to the global scope when no known variable class is found
				Variable resolvedVariable = GlobalVariable.global();

				if(obj.has("variableClass"))
				{
					JsonElement varElem = obj.get("variableClass");

					if(varElem.isJsonPrimitive() && varElem.getAsJsonPrimitive().isString())
					{
						// New format: resolve via string class name to the singleton instance
						String className = varElem.getAsString();
						for(Variable varInstance : Variable.variableClasses)
						{
							// The stored name may be the simple or the fully qualified class name,
							// in any case; an unknown name keeps the global default.
							if(varInstance.getClass().getSimpleName().equalsIgnoreCase(className) ||
									varInstance.getClass().getName().equalsIgnoreCase(className))
							{
								resolvedVariable = varInstance;
								break;
							}
						}
					}
					else if(varElem.isJsonObject())
					{
						// Legacy fallback: use context to parse out the old serialized object
						Variable oldInstance = context.deserialize(varElem, Variable.class);
						if(oldInstance != null)
						{
							for(Variable varInstance : Variable.variableClasses)
							{
								if(varInstance.getClass() == oldInstance.getClass())
								{
									resolvedVariable = varInstance;
									break;
								}
							}
						}
					}
				}

				Value valueInstance = null;

				// The expression is read from a top-level "input" first, then from an "input"
				// inside a "value" object, then from a primitive "value"; when none of them is
				// present, the option has no value.
				if(obj.has("input"))
				{
					valueInstance = Value.of(obj.get("input").getAsString());
				}
				else if(obj.has("value"))
				{
					JsonElement oldValueElement = obj.get("value");

					if(oldValueElement.isJsonObject())
					{
						JsonObject oldValueObj = oldValueElement.getAsJsonObject();

						if(oldValueObj.has("input"))
							valueInstance = Value.of(oldValueObj.get("input").getAsString());
					}
					else if(oldValueElement.isJsonPrimitive())
					{
						valueInstance = Value.of(oldValueElement.getAsString());
					}
				}

				// Ensure all attributes are properly bound
				VariableOption<?> option = new VariableOption<>();
				if(name != null)
				{
					option.setName(name);
				}
				option.setValue(valueInstance);
				option.setVariableClass(Var.unsafeCast(resolvedVariable));

				return option;
			}
		}
	}
}
