/*
 * Builds the chest-menu editors for NPC goals and keeps a static registry that maps each editor
 * subclass, and each goal class, to one shared editor instance. A caller looks up the editor for a
 * goal and asks it for an inventory; the editor wraps the goal, or null for a new one, in a
 * mutable ConfigurationData through its dataCreator. The subclass then lays out its menu using the
 * shared priority and condition items. These items edit that data in place: priority is cycled by
 * clicks, and the condition is typed into a dialog or a chat conversation, depending on server
 * version. ConfigurationData.createGoal finally copies priority and condition onto a goal.
 */
package de.prinevex.npc.plugin.goals;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.parser.PredicateParser;
import de.prinevex.npc.plugin.utils.LocalizedMessage;
import de.prinevex.npc.plugin.utils.Prefix;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.data.type.Light;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockDataMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract sealed class GoalConfigurator<T extends Goal, S extends GoalConfigurator.ConfigurationData<T>>
		permits AttackEntityConfiguration, FollowEntityConfiguration, LookAroundConfiguration, WaitConfiguration, WalkPathConfiguration,
		WalkToLocationConfiguration, WanderConfiguration
{
	/**
	 * Keyed by editor subclass; filled only by the constructor, so it must be initialised before
	 * the static block below runs, or the first registration would hit a null map.
	 */
	private static final Map<Class<? extends GoalConfigurator>, GoalConfigurator<? extends Goal, ? extends ConfigurationData<? extends Goal>>> GOAL_CONFIGURATOR_MAP =
			new HashMap<>();
	/**
	 * Keyed by the goal's exact class, as returned by getGoalClass; registering a second editor
	 * for the same goal class replaces the first.
	 */
	private static final Map<Class<? extends Goal>, GoalConfigurator<? extends Goal, ? extends ConfigurationData<? extends Goal>>> CONFIGURATION_BY_GOAL_MAP =
			new HashMap<>();

	// Instantiate every permitted subclass once so that its constructor registers it in the maps
	static
	{
		// Each permitted subclass is created through a zero-argument constructor; a subclass
		// without one is skipped and never registered. A failing constructor aborts class
		// initialisation with a RuntimeException.
		for(Class<?> cls : GoalConfigurator.class.getPermittedSubclasses())
		{
			for(Constructor<?> constructor : cls.getDeclaredConstructors())
			{
				if(constructor.getParameterCount() != 0)
					continue;

				try
				{
					constructor.newInstance();
				} catch(InstantiationException | IllegalAccessException | InvocationTargetException e)
				{
					throw new RuntimeException(e);
				}
				// Stops after the first successful instance, so each subclass is instantiated at
				// most once.
				break;
			}
		}
	}

	protected static final int PRIORITY_SLOT = 0;
	protected static final int CONDITION_SLOT = 8;

	private final Material icon;
	private final String nameKey;
	private final String descriptionKey;
	private final int slot;
	private final Function<T, S> dataCreator;

	/**
	 * Registers this instance in both maps. getGoalClass is called here, before the subclass
	 * constructor body runs, so subclasses must return a constant and not rely on their own
	 * fields.
	 */
	protected GoalConfigurator(@NotNull Material icon, @NotNull String nameKey, @NotNull String descriptionKey, int slot,
			@NotNull Function<T, S> dataCreator)
	{
		this.icon = icon;
		this.nameKey = nameKey;
		this.descriptionKey = descriptionKey;
		this.slot = slot;
		this.dataCreator = dataCreator;
		GOAL_CONFIGURATOR_MAP.put(getClass(), this);
		CONFIGURATION_BY_GOAL_MAP.put(getGoalClass(), this);
	}

	@NotNull
	public static Map<Class<? extends GoalConfigurator>, GoalConfigurator<? extends Goal, ? extends ConfigurationData<? extends Goal>>> getGoalConfiguratorMap()
	{
		return GOAL_CONFIGURATOR_MAP;
	}

	@NotNull
	public static Map<Class<? extends Goal>, GoalConfigurator<? extends Goal, ? extends ConfigurationData<? extends Goal>>> getConfigurationByGoalMap()
	{
		return CONFIGURATION_BY_GOAL_MAP;
	}

	@Nullable
	@SuppressWarnings("unchecked")
	public static <T extends Goal> GoalConfigurator<T, ?> getGoalConfigurator(@NotNull T goal)
	{
		// Looks up by the goal's exact runtime class and returns null when no editor matches; the
		// raw-type cast is needed to narrow the wildcard entry to T.
		return (GoalConfigurator<T, ?>) (GoalConfigurator) CONFIGURATION_BY_GOAL_MAP.get(goal.getClass());
	}

	@NotNull
	public Inventory getConfigurationInventory(@NotNull NPC npc, @Nullable T goal, @NotNull Player player, boolean isList)
	{
		// A null goal reaches dataCreator as is, and ConfigurationData then falls back to MEDIUM
		// priority and no condition.
		return getConfigurationInventory(npc, dataCreator.apply(goal), player, isList);
	}

	@NotNull
	protected abstract Inventory getConfigurationInventory(@NotNull NPC npc, @NotNull S data, @NotNull Player player, boolean isList);

	@NotNull
	public abstract String getConfigurationDisplay(@NotNull T goal, @NotNull Player player);

	@NotNull
	protected abstract Class<T> getGoalClass();

	@NotNull
	public Material getIcon()
	{
		return icon;
	}

	@NotNull
	public String getNameKey()
	{
		return nameKey;
	}

	@NotNull
	public String getDescriptionKey()
	{
		return descriptionKey;
	}

	public int getSlot()
	{
		return slot;
	}

	@NotNull
	protected ItemStack createPriorityItem(@NotNull final ConfigurationData data, @NotNull Player player)
	{
		// The lore lists every priority in enum order and marks the current one with a gold arrow;
		// the icon is a light block whose level encodes the priority.
		return new ItemBuilder(getItemForPriority(data.priority))
				.setName(LocalizationManager.get(player, "menu.goal.setting.priority"))
				.setLore(Arrays.stream(Goal.Priority.values()).map(priority -> {
					final String priorityName = getPriorityLocalization(priority, player);

					return priority == data.priority ? ChatColor.GOLD + "> " + priorityName : ChatColor.GRAY + "  " + priorityName;
				}).toList()).setClickHandler(event -> {
					event.setCancelled(true);
					final Goal.Priority[] values = Goal.Priority.values();

					// Left click steps to the next priority and right click to the previous one,
					// wrapping at both ends. With five priorities, left on index 4 gives (4+1)%5 =
					// 0, and right on index 0 gives (0-1+5)%5 = 4.
					final int currentIndex = data.priority.ordinal();
					Goal.Priority newPriority = data.priority;
					boolean changed = false;
					float pitch = 1f;

					if(event.getClick().isLeftClick())
					{
						newPriority = values[(currentIndex + 1) % values.length];

						if(newPriority != data.priority)
						{
							changed = true;
							// A rising pitch marks a forward step and a falling pitch a backward
							// step.
							pitch = 1.2f;
						}
					} else if(event.getClick().isRightClick())
					{
						newPriority = values[(currentIndex - 1 + values.length) % values.length];

						if(newPriority != data.priority)
						{
							changed = true;
							pitch = 0.8f;
						}
					}

					if(changed)
					{
						GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, pitch);

						final List<String> modifiedLore = new ArrayList<>();

						for(Goal.Priority priority : Goal.Priority.values())
							modifiedLore.add((priority == newPriority ? ChatColor.GOLD + "> " : ChatColor.GRAY + "  ")
									+ getPriorityLocalization(priority, player));

						// The shared data is updated and the clicked item is patched in place, so
						// the inventory does not need to be rebuilt.
						data.priority = newPriority;

						final ItemStack itemStack = event.getCurrentItem();

						if(itemStack != null)
						{
							final BlockDataMeta lightItemMeta = (BlockDataMeta) itemStack.getItemMeta();

							if(lightItemMeta != null)
							{
								lightItemMeta.setLore(modifiedLore);
								// Copies the light level from a freshly built priority item onto
								// the clicked item's meta, keeping icon and lore consistent.
								lightItemMeta.setBlockData(((BlockDataMeta) getItemForPriority(newPriority).getItemMeta())
										.getBlockData(itemStack.getType()));
								itemStack.setItemMeta(lightItemMeta);
							}
						}
					} else if(event.getClick().isLeftClick() || event.getClick().isRightClick())
					{
						GUIUtils.playSoundForPlayer(event, Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 0.7f);
					}
				}).build();
	}

	@NotNull
	protected ItemStack createConditionItem(@NotNull final ConfigurationData data, @NotNull Player player,
			Consumer<Player> inventoryConsumer)
	{
		// A command-block minecart signals that a non-empty condition is set; a null or empty
		// expression counts as no condition.
		final Material conditionMaterial =
				(data.conditionExpression != null && !data.conditionExpression.isEmpty()) ? Material.COMMAND_BLOCK_MINECART
						: Material.MINECART;

		return new ItemBuilder(conditionMaterial).setName(LocalizationManager.get(player, "menu.goal.setting.condition"))
				.addLore(ChatColor.GRAY + LocalizationManager.get(player, "menu.goal.current.toggle",
						(data.conditionExpression != null && !data.conditionExpression.isEmpty()) ? (ChatColor.GREEN
								+ truncate(data.conditionExpression)) : LocalizationManager.get(player, "menu.goal.value.none")))
				.addLore(" ").addLore(LocalizationManager.get(player, "menu.goal.action.click-edit-condition"))
				.addLore(LocalizationManager.get(player, "menu.goal.action.middle-clear")).setClickHandler(event -> {
					event.setCancelled(true);

					// Middle click clears the condition and reopens the menu through the consumer,
					// so the new icon shows without any text input.
					if(event.getClick() == ClickType.MIDDLE)
					{
						data.conditionExpression = null;
						inventoryConsumer.accept((Player) event.getWhoClicked());
						GUIUtils.playSoundForPlayer(event, Sound.ENTITY_ITEM_BREAK, 1.0f, 0.8f);
						return;
					}

					// The menu must close before text input starts, because the dialog or chat
					// prompt replaces it.
					event.getWhoClicked().closeInventory();

					// Servers at 1.21.6 or newer use a dialog; older ones fall back to a chat
					// conversation.
					if(!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
					{
						openConditionDialog(player, data, null, data.conditionExpression, inventoryConsumer);
					} else
					{
						// Non-modal, with no local echo, ending on "cancel" or after the
						// configured input time.
						new ConversationManager(NpcPlugin.plugin).withModality(false).withLocalEcho(false).withEscapeSequence("cancel")
								.withTimeout(NpcApi.config.inputTime()).addConversationAbandonedListener(abandonedEvent -> {
									final Player abandonedPlayer = (Player) abandonedEvent.getContext().getForWhom();

									// This listener runs for every end of the conversation,
									// including a successful one, so the menu is always reopened.
									// Only a non-graceful end plays the refusal sound, and a
									// timeout gets the sound but no message.
									if(!abandonedEvent.gracefulExit())
									{
										abandonedPlayer.playSound(abandonedPlayer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);

										if(!(abandonedEvent.getCanceller() instanceof InactivityConversationCanceller))
											LocalizedMessage.sendMessage(abandonedPlayer, "menu.goal.message.input-cancelled", true);
									}

									inventoryConsumer.accept(abandonedPlayer);
								}).withFirstPrompt(new StringPrompt()
								{
									@NotNull
									@Override
									public String getPromptText(@NotNull ConversationContext context)
									{
										return Prefix.PREFIX + LocalizationManager.get(player, "menu.goal.prompt.condition-expression")
												+ "\n" + LocalizationManager.get((Player) context.getForWhom(), "misc.type.cancel");
									}

									@Nullable
									@Override
									public Prompt acceptInput(@NotNull ConversationContext context, @Nullable String input)
									{
										if(input == null)
										{
											LocalizedMessage.sendMessage((Player) context.getForWhom(),
													"menu.goal.message.input-cancelled", true);
											return Prompt.END_OF_CONVERSATION;
										}

										final String validationError =
												PredicateParser.validateExpression(input, false, (Player) context.getForWhom());

										if(validationError != null)
										{
											context.getForWhom().sendRawMessage(
													LocalizationManager.get(player, "menu.goal.message.validation-error", validationError));
											// Returning the same prompt asks again after a
											// validation error, and data stays unchanged until
											// valid input arrives.
											return this;
										}

										// Only validated input is stored, trimmed of surrounding
										// whitespace.
										data.conditionExpression = input.trim();
										context.getForWhom()
												.sendRawMessage(LocalizationManager.get(player, "menu.goal.message.condition-set"));

										return Prompt.END_OF_CONVERSATION;
									}
								}).buildConversation(player).begin();
					}

				}).build();
	}

	@NotNull
	protected String getPriorityLocalization(@NotNull Goal.Priority priority, @NotNull Player player)
	{
		// The switch has no default, so it covers every Priority constant; a new constant would
		// have to be added here.
		return switch(priority)
		{
			case ALWAYS -> LocalizationManager.get(player, "menu.goal.priority.always");
			case HIGHEST -> LocalizationManager.get(player, "menu.goal.priority.highest");
			case HIGH -> LocalizationManager.get(player, "menu.goal.priority.high");
			case MEDIUM -> LocalizationManager.get(player, "menu.goal.priority.medium");
			case LOW -> LocalizationManager.get(player, "menu.goal.priority.low");
		};
	}

	@NotNull
	private ItemStack getItemForPriority(@NotNull Goal.Priority priority)
	{
		final ItemStack item = new ItemStack(Material.LIGHT);
		final BlockDataMeta meta = (BlockDataMeta) item.getItemMeta();
		final Light data = (Light) meta.getBlockData(Material.LIGHT);
		// Ordinal 0 gives level 15 and each step lowers it by 3, so ordinal 4 gives 3, keeping the
		// level inside the light block's 0 to 15 range.
		data.setLevel(15 - (priority.ordinal() * 3));
		meta.setBlockData(data);
		item.setItemMeta(meta);
		return item;
	}

	protected String truncate(@NotNull String str)
	{
		// Results are at most 30 characters: a 45-character expression becomes its first 27
		// characters plus "...", which is 30 in total.
		return str.length() <= 30 ? str : str.substring(0, 27) + "...";
	}

	/**
	 * Reopens itself after each invalid entry, showing the error and prefilling the rejected
	 * input, until the player submits a valid expression or goes back.
	 */
	private void openConditionDialog(@NotNull Player player, @NotNull ConfigurationData data, @Nullable String error,
			@Nullable String placeholder, @NotNull Consumer<Player> inventoryConsumer)
	{
		DialogMenu.defaultErrorDialog(player, placeholder, error, inventoryConsumer, (clickedPlayer, input) -> {
			// Null input means the player left the dialog, so the menu is reopened with data
			// unchanged.
			if(input == null)
			{
				inventoryConsumer.accept(clickedPlayer);
				return;
			}

			final String validationError = PredicateParser.validateExpression(input, true, clickedPlayer);

			if(validationError != null)
			{
				openConditionDialog(clickedPlayer, data, ChatColor.RED + validationError, input, inventoryConsumer);
				return;
			}

			data.conditionExpression = input.trim();
			clickedPlayer.playSound(clickedPlayer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
			inventoryConsumer.accept(clickedPlayer);

		}, LocalizationManager.get(player, "menu.goal.prompt.condition-simple"), LocalizationManager.get(player, "misc.ok"),
				LocalizationManager.get(player, "misc.back"), LocalizationManager.get(player, "menu.goal.setting.condition"));
	}

	/**
	 * Mutable state that is shared between the menu items' click handlers while one menu is open;
	 * subclasses add their goal-specific fields.
	 */
	public static abstract class ConfigurationData<T extends Goal>
	{
		protected Goal.Priority priority;
		protected String conditionExpression;
		protected T goal;

		protected ConfigurationData(@Nullable T goal)
		{
			// Without a goal, it starts at MEDIUM priority with no condition; otherwise the goal's
			// priority and condition expression are copied.
			this.priority = goal == null ? Goal.Priority.MEDIUM : goal.getPriority();
			this.conditionExpression = (goal != null && goal.getCondition() != null) ? goal.getCondition().expression() : null;
			this.goal = goal;
		}

		@NotNull
		protected abstract T createGoal(@NotNull NPC npc);

		@NotNull
		protected T createGoal(@NotNull T goal)
		{
			// Changes and returns the goal that is passed in rather than a copy; a null or empty
			// expression removes any existing condition.
			goal.setPriority(this.priority);

			if(conditionExpression != null && !conditionExpression.isEmpty())
				goal.setCondition(new PredicateParser<>(this.conditionExpression));
			else
				goal.setCondition(null);

			return goal;
		}
	}
}
