/*
 * Moves an NPC to a stored location when it is clicked, and lets a player edit that location from
 * the action menu. getClickAction cancels the click and closes the menu. It then routes text input
 * through either a dialog or a chat conversation, depending on NpcPlugin.useDialog. Both paths
 * parse the text with WalkToLocationConfiguration.parseCoordinates and write the result into the
 * action instance's param. They then call markChange on the NPC and reopen the action inventory. A
 * null location leaves the click action doing nothing.
 */
package de.prinevex.npc.plugin.objects;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.pathfinding.Path.SerializablePath.SerializableLocation;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.goals.WalkToLocationConfiguration;
import de.prinevex.npc.plugin.gui.NpcActionGUI;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.NpcClickActionImpl.PluginActionOptions;
import de.prinevex.npc.plugin.objects.NpcClickActionImpl.PluginActionOptions.PluginActionData;
import de.prinevex.npc.plugin.utils.DialogMenu;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.Serial;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChangeLocationActionOption extends AbstractPluginActionOption<SerializableLocation>
{
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Resolves the option through getOption, giving the private constructor as the factory for
	 * creating it.
	 */
	@NotNull
	static PluginActionOptions<SerializableLocation> getChangeLocationAction()
	{
		return getOption(ChangeLocationActionOption.class, ChangeLocationActionOption::new);
	}

	private ChangeLocationActionOption()
	{
	}

	@Override
	@NotNull
	String getName()
	{
		return "location";
	}

	@Override
	@NotNull
	Supplier<SerializableLocation> getDefaultValue()
	{
		// The default is no location; getAction and getIcon both treat null as unset.
		return () -> null;
	}

	@Override
	@NotNull
	NpcClickAction getAction(SerializableLocation option)
	{
		return npcPlayerEvent ->
		{
			if(option == null)
				return;

			// The stored location is resolved with the world the NPC is currently in; if
			// toLocation yields null, the NPC stays where it is.
			Location location = option.toLocation(npcPlayerEvent.getNpc().getLocation().getWorld());

			if(location == null)
				return;

			npcPlayerEvent.getNpc().changeRealLocation(location);
		};
	}

	@Override
	@NotNull
	ItemBuilder getIcon(SerializableLocation option, Player player)
	{
		ItemBuilder builder = new ItemBuilder(Material.COMPASS);

		if(option != null)
		{
			// The lore resolves the location against the viewing player's world, whereas getAction
			// uses the NPC's world.
			Location loc = option.toLocation(player.getWorld());

			// Each value is formatted to one decimal, so an x of 12.345 becomes "12.3"; the five
			// numbers and the world name fill the localized lore.
			if(loc != null)
				builder.addLore(LocalizationManager.getAsList(player, "actions.location.current",
						String.format("%.1f", loc.getX()),
						String.format("%.1f", loc.getY()),
						String.format("%.1f", loc.getZ()),
						String.format("%.1f", loc.getYaw()),
						String.format("%.1f", loc.getPitch()),
						loc.getWorld().getName()
				));
			else
				builder.setLore(LocalizationManager.get(player, "menu.goal.message.location-not-set"));
		}
		else
			builder.setLore(LocalizationManager.get(player, "menu.goal.message.location-not-set"));

		return builder;
	}

	@Override
	SerializableLocation getClickAction(SerializableLocation option, PluginActionData data)
	{
		Player player = (Player) data.event().getWhoClicked();

		// Cancelling the click keeps the compass icon from being taken out of the menu before it
		// closes for text input.
		data.event().setCancelled(true);
		player.closeInventory();

		// A null option or an unresolved location leaves currentCoords null, so the dialog opens
		// without a prefilled value.
		Location currentLoc = option != null ? option.toLocation(player.getWorld()) : null;
		String currentCoords = null;
		if(currentLoc != null)
		{
			// Produces "x y z yaw pitch", for example "10.0 64.0 -5.5 90.0 0.0"; only the dialog
			// path uses it as the prefilled input.
			currentCoords = String.format("%.1f %.1f %.1f %.1f %.1f",
					currentLoc.getX(),
					currentLoc.getY(),
					currentLoc.getZ(),
					currentLoc.getYaw(),
					currentLoc.getPitch()
			);
		}

		if(NpcPlugin.useDialog)
			openLocationDialog(player, data, null, currentCoords);
		else
			openConversation(player, data);

		// The option is returned unchanged, because the new value is written into
		// data.actionInstance().param later, once the player submits input.
		return option;
	}

	private void openLocationDialog(@NotNull Player player, @NotNull PluginActionData data,
									@Nullable Component error, @Nullable String placeholder)
	{
		// The placeholder prefills the input field, the error is shown to the player, and the back
		// callback reopens the action inventory.
		DialogMenu.defaultErrorDialog(player,
				placeholder,
				error,
				p -> p.openInventory(NpcActionGUI.getActionInventory(data.npc(), p, data.withTeleport(), data.page(), data.impl())),
				(p, input) ->
				{
					// Blank input acts like back and leaves the stored location untouched.
					if(input == null || input.trim().isEmpty())
					{
						p.openInventory(NpcActionGUI.getActionInventory(data.npc(), p, data.withTeleport(), data.page(), data.impl()));
						return;
					}

					Location newLocation = WalkToLocationConfiguration.parseCoordinates(input, p,
							data.npc().getLocation().getYaw(),
							data.npc().getLocation().getPitch()
					);

					// A null result from parseCoordinates means the text could not be read as
					// coordinates.
					if(newLocation != null)
					{
						SerializableLocation newSerializableLoc = new SerializableLocation(newLocation);
						// param is held under a generic type, so unsafeCast is needed to store the
						// SerializableLocation into it.
						data.actionInstance().param = Var.unsafeCast(newSerializableLoc);
						data.npc().markChange();

						p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1, 1.2f);
						p.openInventory(NpcActionGUI.getActionInventory(data.npc(), p, data.withTeleport(), data.page(), data.impl()));
					}
					else
					{
						// On invalid input the same dialog reopens with an error and the rejected
						// text prefilled; this repeats until the input is valid, blank, or the
						// player goes back.
						openLocationDialog(p, data,
								LocalizationManager.get(p, "menu.goal.message.invalid-coordinates"),
								input);
					}
				},
				LocalizationManager.get(player, "menu.goal.prompt.coordinates-simple"),
				LocalizationManager.get(player, "misc.ok"),
				LocalizationManager.get(player, "misc.back"),
				LocalizationManager.get(player, "menu.goal.setting.target-location")
		);
	}

	private void openConversation(@NotNull Player player, @NotNull PluginActionData data)
	{
		// Typing "cancel" ends the conversation, and it times out after the configured input time.
		ConversationManager conversationManager = new ConversationManager(NpcPlugin.plugin)
				.withEscapeSequence("cancel")
				.withTimeout(NpcApi.config.inputTime())
				.addConversationAbandonedListener(abandonedEvent ->
				{
					Player p = abandonedEvent.player();
					// Only a non-graceful end plays the refusal sound and sends either the timeout
					// or the cancel message; the inventory is reopened in every case.
					if(!abandonedEvent.gracefulExit())
					{
						p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
						if("timeout".equals(abandonedEvent.reason()))
							LocalizedMessage.sendMessage(p, "actions.path.input.timeout", true, NpcApi.config.inputTime());
						else
							LocalizedMessage.sendMessage(p, "actions.path.input.cancelled", true);
					}
					p.openInventory(NpcActionGUI.getActionInventory(data.npc(), p, data.withTeleport(), data.page(), data.impl()));
				});

		ConversationManager.Prompt prompt = new ConversationManager.Prompt()
		{
			public Component getPromptText(Player p)
			{
				return Prefix.PREFIX.append(LocalizationManager.get(p, "menu.goal.prompt.coordinates")
						.appendNewline()
						.append(LocalizationManager.get(p, "misc.type.cancel")));
			}

			public ConversationManager.@Nullable Prompt onInput(Player p, String input)
			{
				// Returning this keeps the same prompt active, so empty input asks again rather
				// than going back, unlike the dialog.
				if(input == null || input.trim().isEmpty())
				{
					LocalizedMessage.sendMessage(p, "menu.goal.message.input-empty", true);
					return this;
				}

				Location newLocation = WalkToLocationConfiguration.parseCoordinates(input, p,
						data.npc().getLocation().getYaw(),
						data.npc().getLocation().getPitch()
				);

				if(newLocation != null)
				{
					SerializableLocation newSerializableLoc = new SerializableLocation(newLocation);
					data.actionInstance().param = Var.unsafeCast(newSerializableLoc);
					data.npc().markChange();

					p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1, 1.2f);
					p.openInventory(NpcActionGUI.getActionInventory(data.npc(), p, data.withTeleport(), data.page(), data.impl()));
					// Returning null ends the conversation once a valid location has been stored.
					return null;
				}
				else
				{
					LocalizedMessage.sendMessage(p, "menu.goal.message.invalid-coordinates", true);
					return this;
				}
			}
		};

		conversationManager.startConversation(player, prompt);
	}

	@Override
	@NotNull
	Class<SerializableLocation> getParamClass()
	{
		// Reports SerializableLocation as the runtime type of this option's parameter, matching
		// its generic type.
		return SerializableLocation.class;
	}
}
