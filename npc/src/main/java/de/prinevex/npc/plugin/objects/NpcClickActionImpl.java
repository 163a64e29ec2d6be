package de.prinevex.npc.plugin.objects;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.prinevex.npc.api.enums.ClickActionType;
import de.prinevex.npc.api.events.NpcInteractEvent;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.serialize.ObjectSaver;
import de.prinevex.npc.api.wrapper.packets.AnimatePacket;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.objects.parser.Value;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serial;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Concrete implementation of an NPC's click action sequence.
 * <p>
 * This class manages the execution flow of multiple {@link PluginAction}s, handling scheduled execution
 * and state management per-player.
 */
@JsonAdapter(NpcClickActionImpl.JsonFactory.class)
public class NpcClickActionImpl implements NpcClickAction
{
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Registry for keeping track of players currently waiting for a command.
	 */
	public static final Multimap<UUID, WaitActionOption.CommandWaitData> waitingPlayers = ArrayListMultimap.create();

	/** The parent action if this is a sub-action (e.g., within a loop or condition). */
	private NpcClickActionImpl parent;

	/** Tracks whether the NPC is currently running this action for a specific player, keyed by player UUID. */
	transient Map<UUID, Long> runningPlayers = new ConcurrentHashMap<>();

	/** Whether this action should execute automatically when the NPC is shown to a player. */
	private boolean runOnShow = false;

	/** The list of sequential plugin actions executed for the player. */
	protected List<PluginAction<?>> actions = new ArrayList<>();

	/** Generates the editor UI icon for this specific action configuration. */
	public transient BiFunction<Player, NPC, ItemStack> customItem;

	{
		// Instance initializers do not run on Java deserialization, so readObject rebuilds this.
		customItem = getCustomItem();
	}

	public NpcClickActionImpl(@Nullable NpcClickActionImpl parent)
	{
		this.parent = parent;
	}

	public NpcClickActionImpl()
	{
		this(null);
	}

	/**
	 * Custom GSON adapter factory to prevent infinite recursion during serialization
	 * of parent-child reference loops between actions.
	 */
	public static final class JsonFactory implements TypeAdapterFactory
	{

		// Thread-local stack used to track action objects currently being serialized
		private static final ThreadLocal<Set<NpcClickActionImpl>> SERIALIZATION_STACK = ThreadLocal.withInitial(HashSet::new);

		@Override
		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
		{
			// Only apply to NpcClickActionImpl
			if(!NpcClickActionImpl.class.isAssignableFrom(type.getRawType()))
				return null;

			// The delegate skips this factory, so converting the value to a tree below does not
			// come back into this adapter for the same object.
			TypeAdapter<NpcClickActionImpl> delegate = (TypeAdapter<NpcClickActionImpl>) gson.getDelegateAdapter(this, type);

			return (TypeAdapter<T>) new TypeAdapter<NpcClickActionImpl>()
			{
				@Override
				public void write(JsonWriter out, NpcClickActionImpl value) throws IOException
				{
					if(value == null)
					{
						out.nullValue();
						return;
					}

					Set<NpcClickActionImpl> stack = SERIALIZATION_STACK.get();
					// add returns false when this action is already being written further up on
					// this thread, which means a reference loop; the loop is cut by writing null
					// instead of recursing forever.
					if(!stack.add(value))
					{
						// If already in stack, break the loop with null
						out.nullValue();
						return;
					}

					try
					{
						// stack.size() > 1 means we are serializing a child (it was added after the parent)
						boolean isChild = stack.size() > 1;

						JsonElement tree = delegate.toJsonTree(value);
						if(tree.isJsonObject())
						{
							JsonObject obj = tree.getAsJsonObject();
							// parent is always dropped from the output, so a child never writes
							// its parent back out; initialize() re-links it after loading.
							obj.remove("parent");

							// Prevent sub-actions (conditions/loops) from persisting their runOnShow state
							if(isChild)
								obj.remove("runOnShow");
						}
						gson.toJson(tree, out);
					}
					finally
					{
						// Runs even if writing throws, so a failed write does not leave the value
						// marked as in progress for later writes on this thread.
						stack.remove(value);
					}
				}

				@Override
				public NpcClickActionImpl read(JsonReader in) throws IOException
				{
					// Reading is left to the default adapter; parent stays unset until
					// initialize() assigns it.
					return delegate.read(in);
				}
			};
		}
	}

	public @Nullable NpcClickActionImpl getParent()
	{
		return parent;
	}

	/**
	 * Stops the execution of this action for all players and cascades the cancellation to any children.
	 */
	public boolean cancel()
	{
		// Reports whether any player was running before the state was cleared.
		boolean value = !runningPlayers.isEmpty();
		runningPlayers.clear();

		actions.forEach(a ->
		{
			if(a.param instanceof ConditionActionOption.ConditionAction conditionAction)
				conditionAction.getClickAction().cancel();
		});

		return value;
	}

	public boolean runOnShow()
	{
		return runOnShow;
	}

	/**
	 * Custom deserialization to ensure complex state and custom icons are re-initialized
	 * when the action is deserialized.
	 */
	@Serial
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Transient fields come back null from Java deserialization and are recreated below.
		in.defaultReadObject();
		if(actions == null)
			actions = new ArrayList<>();

		if(customItem == null)
			customItem = getCustomItem();

		if(runningPlayers == null)
			runningPlayers = new ConcurrentHashMap<>();
	}

	/**
	 * Adds a new action to the sequence.
	 */
	public <T extends Serializable> void add(@NotNull PluginActionOptions<T> pluginActionOptions, @Nullable T t)
	{
		add(new PluginAction<>(pluginActionOptions, t));
	}

	/**
	 * Adds a new action that runs only on the given click type: an action for one click type is
	 * put inside a condition on that click, as old click-type settings are converted.
	 *
	 * @return this action sequence
	 */
	public <T extends Serializable> NpcClickActionImpl add(@NotNull ClickActionType type, @NotNull PluginActionOptions<T> pluginActionOptions, @Nullable T t)
	{
		if(type == ClickActionType.BOTH)
		{
			add(pluginActionOptions, t);
			return this;
		}

		NpcClickActionImpl body = new NpcClickActionImpl(this);
		body.add(pluginActionOptions, t);
		add(PluginActionOptions.CONDITION, new ConditionActionOption.ConditionAction(
				Value.of(type == ClickActionType.RIGHT ? "$self.rightClick" : "$self.leftClick"), body));
		return this;
	}

	public <T extends Serializable> void add(@NotNull PluginAction<T> action)
	{
		actions.add(action);
	}

	public <T extends Serializable> void insert(int index, @NotNull PluginAction<T> action)
	{
		actions.add(index, action);
	}

	/**
	 * Creates a copy of this action sequence, copying the nested actions of conditions and loops.
	 */
	@Override
	public NpcClickAction copy()
	{
		// The copy has no parent and starts with runOnShow false. Nested condition and loop sequences
		// are deep-copied, while all other params are shared with the original.
		NpcClickActionImpl p = new NpcClickActionImpl();
		List<PluginAction<? extends Serializable>> actionsCopy = this.actions.stream().map(pluginAction ->
		{
			if(pluginAction.param instanceof LoopActionOption.ForLoopAction forLoopAction)
				return new PluginAction<>(pluginAction.option, Var.unsafeCast(new LoopActionOption.ForLoopAction(forLoopAction.getStart(),
						forLoopAction.getValue(), forLoopAction.getStep(), (NpcClickActionImpl) forLoopAction.getClickAction().copy())));
			if(pluginAction.param instanceof ConditionActionOption.ConditionAction conditionAction)
				return new PluginAction<>(pluginAction.option, Var.unsafeCast(
						new ConditionActionOption.ConditionAction(conditionAction.getValue(), (NpcClickActionImpl) conditionAction.getClickAction().copy())));

			return new PluginAction<>(Var.unsafeCast(pluginAction.option), pluginAction.param);
		}).toList();

		p.actions.addAll(actionsCopy);
		return p;
	}

	public void remove(@NotNull PluginAction<? extends Serializable> action)
	{
		actions.remove(action);
	}

	public void clear()
	{
		actions.clear();
	}

	/**
	 * Reloads the action options and types from the registered {@link PluginActionOptions}.
	 * Vital for processing data loaded from disk stringly-typed JSON files or restoring original references.
	 */
	@Override
	@NotNull
	public NpcClickActionImpl initialize()
	{
		// The loop runs over a snapshot of the list, so the iteration is not tied to the live
		// list.
		new ArrayList<>(actions).forEach(a -> {
			a.reload();
			if(a.param != null && a.option != null)
			{
				Class<?> type = a.option.paramClass;
				if (type != null)
				{
					if (a.param instanceof Map<?, ?> map)
					{
						// $subType is added by the JSON reader for compound keys such as
						// "loop:for", and it decides the concrete class.
						if (map.containsKey("$subType"))
						{
							var subType = map.get("$subType");
							if ("for".equals(subType))
								type = LoopActionOption.ForLoopAction.class;
							else if ("while".equals(subType))
								type = ConditionActionOption.ConditionAction.class;
						}
						else if (type == ConditionActionOption.ConditionAction.class)
						{
							// Without a subtype, a map typed as a condition that has "start" or
							// "step" keys is read as a for-loop.
							if (map.containsKey("start") || map.containsKey("step"))
								type = LoopActionOption.ForLoopAction.class;
						}
						// A path action that names a recording is read as a movement action.
						else if (type == PathActionOption.PathAction.class && map.containsKey("name"))
							type = PathActionOption.MovementAction.class;

						// The raw map is converted back to JSON and read again as the resolved
						// param class.
						JsonElement element = ObjectSaver.CLEAN_GSON.toJsonTree(map);
						a.param = Var.unsafeCast(ObjectSaver.CLEAN_GSON.fromJson(element, type));
					}
					else if (!type.isInstance(a.param))
					{
						JsonElement element = ObjectSaver.CLEAN_GSON.toJsonTree(a.param);
						a.param = Var.unsafeCast(ObjectSaver.CLEAN_GSON.fromJson(element, type));
					}
				}
			}

			// Legacy format migration handling
			if(a.param instanceof Double time && a.option.equals(PluginActionOptions.WAIT))
				a.param = Var.unsafeCast(new WaitActionOption.WaitAction().setTime(time));

			// An older format stored a path as a pair of path and speed, which becomes a
			// PathAction.
			if(a.param instanceof Pair<?, ?> pair && a.option.equals(PluginActionOptions.PATH))
			{
				if(pair.getKey() instanceof Path.SerializablePath path && pair.getValue() instanceof Float speed)
					a.param = Var.unsafeCast(new PathActionOption.PathAction().setPath(path).setSpeed(speed));
			}

			// Recursively initialize child actions inside conditions/loops
			if(a.param instanceof ConditionActionOption.ConditionAction conditionAction && !conditionAction.getClickAction().equals(this))
			{
				NpcClickActionImpl impl = conditionAction.getClickAction();

				// The parent link is restored here because it is never written to JSON.
				impl.parent = this;
				if(!impl.equals(this))
					conditionAction.getClickAction().initialize();
			}
			else if(a.param != null)
			{
				// Fallback: Scan all fields of the param object reflectively to find hidden ClickActions
				try
				{
					// Any exception stops the scan of this param's remaining fields and is
					// ignored.
					for(Field f : a.param.getClass().getDeclaredFields())
					{
						f.setAccessible(true);
						Object value = f.get(a.param);
						if(value instanceof NpcClickAction nca)
							nca.initialize();
					}
				}
				catch (Exception ignored) { }
			}
		});

		return this;
	}

	@NotNull
	public List<PluginAction<?>> getActions()
	{
		return Collections.unmodifiableList(actions);
	}

	/**
	 * Returns the player execution state map of the ROOT action.
	 * This guarantees that parent blocks know if players were manually stopped down within nested children.
	 */
	public @Nullable Map<UUID, Long> getRunningPlayers(@NotNull NpcInteractEvent npcInteractEvent)
	{
		// The running map always comes from the NPC's top-level click event, not from this
		// instance, so nested sequences share one state. It is null when that click event is not
		// an NpcClickActionImpl.
		return npcInteractEvent.getNpc().getClickEvent() instanceof NpcClickActionImpl impl ? impl.runningPlayers : null;
	}

	@Override
	public void call(@NotNull NpcInteractEvent npcInteractEvent)
	{
		call(npcInteractEvent, false, null);
	}

	// Marks the player as running and schedules the first action as a server task
	void call(@NotNull NpcInteractEvent npcInteractEvent, boolean ignoreRunning, @Nullable Runnable runnable)
	{
		if(npcInteractEvent.getNpc().isWalking(npcInteractEvent.getPlayer())) return;

		UUID uuid = npcInteractEvent.getPlayer().getUniqueId();

		Map<UUID, Long> map = getRunningPlayers(npcInteractEvent);
		if(map == null)
			return;

		// ignoreRunning lets a nested sequence start while the root map already holds the player;
		// otherwise a second click during a run is ignored.
		if(!map.containsKey(uuid) || ignoreRunning)
		{
			if(actions.isEmpty())
				return;

			map.putIfAbsent(uuid, 0L);
		}
		else
			return;

		// The first step is handed to the Bukkit scheduler and runs on the main server thread on a
		// later tick.
		Bukkit.getScheduler().runTask(NpcPlugin.plugin, () -> runAsync(uuid, 0, npcInteractEvent, runnable));
	}

	/**
	 * Executes a single step in the action pipeline. Recursively calls itself for the next index.
	 *
	 * @param uuid              player interacting
	 * @param index             current execution index
	 * @param npcInteractEvent  active event context
	 * @param runnable          callback when sequence finishes or halts
	 */
	public void runAsync(UUID uuid, int index, @NotNull NpcInteractEvent npcInteractEvent, @Nullable Runnable runnable)
	{
		Map<UUID, Long> map = getRunningPlayers(npcInteractEvent);
		if (map == null)
			return;

		boolean containsUuid = map.containsKey(uuid);

		// Base case for recursive loop termination (or if user manually stopped it)
		if(!containsUuid || index >= actions.size())
		{
			// Only the top-level sequence clears the player. A nested sequence leaves the player
			// marked so its parent can carry on through the runnable.
			if(parent == null)
				stopAll(uuid);

			if(runnable != null)
			{
				// containsUuid was read before any removal, so the callback fires when the steps
				// ran out normally, but not after the player was stopped.
				if(containsUuid)
					runnable.run();
			}

			return;
		}

		PluginAction<?> action = actions.get(index);

		// Handles STOP actions circuit-breaking
		if(PluginActionOptions.STOP.equals(action.option))
		{
			// Clears the player here and in every ancestor, so each level sees the player as
			// stopped and no callbacks follow.
			stopAll(uuid);
			return;
		}
		// WAIT timers are scheduled as delayed tasks instead of blocking the thread
		else if(PluginActionOptions.WAIT.equals(action.option) && action.param instanceof WaitActionOption.WaitAction waitAction)
		{
			if(waitAction.isTimeSelected)
			{
				// The wait time is in seconds and is converted to server ticks at 20 per second,
				// truncated: 1.5 s gives 30 ticks and 0.06 s gives 1 tick.
				Bukkit.getScheduler().runTaskLater(NpcPlugin.plugin, () -> runAsync(uuid, index + 1, npcInteractEvent, runnable), (long) (waitAction.getTime() * 20d));
				return;
			}
			else if(waitAction.getCommand() != null && !waitAction.getCommand().trim().isEmpty())
			{
				// The sequence pauses here. The stored index + 1 and this instance let it resume
				// at the next step once the player sends the command.
				waitingPlayers.put(npcInteractEvent.getPlayer().getUniqueId(), new WaitActionOption.CommandWaitData(index + 1, npcInteractEvent, waitAction.getCommand().trim(), this, runnable));
				return;
			}
		}

		// Inject completion callbacks into nested flow actions (Conditions/Loops)
		if(action.param instanceof WaitActionOption.NextAction nextAction)
			nextAction.setNext(() -> runAsync(uuid, index + 1, npcInteractEvent, runnable));

		if(!map.containsKey(uuid))
			return;

		// A step whose option is missing or was not re-linked has no function and is skipped.
		NpcClickAction clickAction = action.option == null || action.option.function == null ? null : action.option.function.apply(Var.unsafeCast(action.param));

		// The flag is reset before each step, so only a cancel raised by this step's own action
		// halts the chain. A cancelled step is expected to continue through its NextAction
		// callback.
		npcInteractEvent.setCancelled(false);

		if(clickAction != null)
			clickAction.call(npcInteractEvent);

		if(npcInteractEvent.isCancelled())
			return;

		// The next step runs immediately on the same tick; only WAIT steps defer to the scheduler.
		runAsync(uuid, index + 1, npcInteractEvent, runnable);
	}

	/**
	 * Cascades the execution stop up to the root NpcClickActionImpl memory map recursively.
	 */
	private void stopAll(UUID uuid)
	{
		runningPlayers.remove(uuid);

		if(parent != null)
			parent.stopAll(uuid);
	}

	/**
	 * Renders the custom boolean toggle icon used to configure this action in the editor GUI.
	 */
	@NotNull
	protected BiFunction<Player, NPC, ItemStack> getCustomItem()
	{
		return (player, npc) -> new ItemBuilder(Material.TRIPWIRE_HOOK)
				.setName(LocalizationManager.get(player, "actions.runonshow.title"))
				.addLore(LocalizationManager.get(player, "actions.runonshow.description"))
				.addLore(runOnShow ? LocalizationManager.get(player, "misc.enabled") : LocalizationManager.get(player, "misc.disabled"))
				.addEnchantmentGlint(runOnShow).setClickHandler(event ->
				{
					event.setCancelled(true);
					((Player) event.getWhoClicked()).playSound(event.getWhoClicked().getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.0F);

					// Toggles the setting, marks the NPC as changed so it is saved, and redraws
					// the icon to show the new state.
					runOnShow = !runOnShow;
					npc.markChange();

					event.setCurrentItem(customItem.apply(player, npc));
				}).build();
	}

	/**
	 * Represents a specific, parameterized action within the sequence.
	 */
	@JsonAdapter(PluginAction.GsonAdapter.class)
	public static class PluginAction<T extends Serializable> implements Serializable
	{
		@Serial
		private static final long serialVersionUID = 1L;

		T param;
		private PluginActionOptions<T> option;
		private transient boolean reloaded = false;

		public PluginAction(PluginActionOptions<T> option, T param)
		{
			this.option = option;
			this.param = param;
		}

		/**
		 * Hooks up the transient function pointers to the "live" values in {@link PluginActionOptions#OPTIONS_REGISTRY}.
		 * Essential after NPC JSON loads from disk.
		 */
		private void reload()
		{
			if (this.option != null)
			{
				PluginActionOptions<T> registered = this.option.getOption();
				// Only the first successful lookup replaces the option. A missing registration
				// logs a warning on every call.
				if (!reloaded && registered != null)
				{
					this.option = registered;
					reloaded = true;
				}
				else if (registered == null)
				{
					NpcPlugin.plugin.getLogger().warning("Failed to reload PluginActionOption for: " + this.option.name + ". It might be missing or renamed.");
				}
			}
		}

		@NotNull
		public String getTypeName(Player player)
		{
			return this.option != null ? this.option.getName(player) : LocalizationManager.get(player, "actions.invalid.title");
		}

		@NotNull
		public Supplier<ItemBuilder> getIcon(Player player)
		{
			if(this.option == null || this.option.icon == null)
				return () -> new ItemBuilder(Material.BARRIER).setName(LocalizationManager.get(player, "actions.invalid.title")).setLore(LocalizationManager.get(player, "actions.invalid.description"));

			// The supplier reads param when it is invoked, so the icon reflects later edits.
			return () -> this.option.icon.apply(param, player).setName(getTypeName(player)).hideFlags(true).hideAttributes();
		}

		@NotNull
		public Consumer<InventoryClickEvent> getConsumer(@NotNull NPC npc, boolean withTeleport, int page, @NotNull NpcClickActionImpl impl)
		{
			return e ->
			{
				// The option's click handler returns the new param, which replaces the current
				// one.
				if(this.option != null)
					this.param = this.option.clickAction.apply(this.param, new PluginActionOptions.PluginActionData(e, npc, this, withTeleport, page, impl));
			};
		}

		public PluginActionOptions<T> getOption()
		{
			return this.option;
		}

		// Custom json serialization mapping ensuring sub-actions like loop:for can be identified
		public static final class GsonAdapter implements JsonSerializer<PluginAction<?>>, JsonDeserializer<PluginAction<?>>
		{
			@Override
			public JsonElement serialize(PluginAction<?> src, Type typeOfSrc, JsonSerializationContext context)
			{
				JsonObject obj = new JsonObject();
				if(src.option == null) return obj;

				String flattenedName = src.option.name;
				// Loops are written as "loop:for" or "loop:while" so the reader can tell the param
				// types apart.
				if("loop".equalsIgnoreCase(flattenedName))
				{
					if(src.param instanceof LoopActionOption.ForLoopAction)
						flattenedName = "loop:for";
					else
						flattenedName = "loop:while";
				}

				// A null param is written as an empty object, and the reader turns an empty object
				// back into null.
				if(src.param == null)
					obj.add(flattenedName, new JsonObject());
				else
					obj.add(flattenedName, context.serialize(src.param));

				return obj;
			}

			@Override
			public PluginAction<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
			{
				if(json == null || json.isJsonNull())
					return new PluginAction<>(null, null);

				JsonObject obj = json.getAsJsonObject();

				String optionName = null;
				String subType = null;
				Object resolvedParam = null;

				// Fallback parsing for legacy vs new formatting
				if(obj.has("param") || obj.has("option"))
				{
					if(obj.has("option") && obj.get("option").isJsonObject())
					{
						JsonObject o = obj.getAsJsonObject("option");
						if(o.has("name")) optionName = o.get("name").getAsString();
					}

					// Extract sub-types from compound flattened keys
					if(optionName != null && optionName.contains(":"))
					{
						// With a limit of 2, "loop:for" splits into "loop" and "for", and "a:b:c"
						// splits into "a" and "b:c".
						String[] parts = optionName.split(":", 2);
						optionName = parts[0];
						subType = parts[1];
					}

					if(obj.has("param") && !obj.get("param").isJsonNull())
					{
						JsonElement paramJson = obj.get("param");
						if(paramJson.isJsonObject())
						{
							if(paramJson.getAsJsonObject().entrySet().isEmpty())
								resolvedParam = null;
							else
							{
								if(subType != null)
									paramJson.getAsJsonObject().addProperty("$subType", subType);
								resolvedParam = context.deserialize(paramJson, Map.class);
							}
						}
						else
							resolvedParam = paramJson.getAsString();
					}
				}
				else
				{
					// Modern flattened parsing: {"wait": {"time": 10}}
					Iterator<Map.Entry<String, JsonElement>> it = obj.entrySet().iterator();
					// Only the first key of the object is read; any further keys are ignored.
					if(it.hasNext())
					{
						Map.Entry<String, JsonElement> entry = it.next();
						optionName = entry.getKey();
						JsonElement valueJson = entry.getValue();

						if(optionName != null && optionName.contains(":"))
						{
							String[] parts = optionName.split(":", 2);
							optionName = parts[0];
							subType = parts[1];
						}

						if(valueJson != null && !valueJson.isJsonNull())
						{
							// Objects are read as raw maps and converted to the real type in initialize()
							if(valueJson.isJsonObject())
							{
								if(valueJson.getAsJsonObject().entrySet().isEmpty())
									resolvedParam = null;
								else
								{
									if(subType != null)
										valueJson.getAsJsonObject().addProperty("$subType", subType);
									resolvedParam = context.deserialize(valueJson, Map.class);
								}
							}
							else if(valueJson.isJsonArray())
								resolvedParam = context.deserialize(valueJson, List.class);
							else
								resolvedParam = valueJson.getAsString();
						}
					}
				}

				Object resolvedOption = null;
				if(optionName != null)
				{
					// Only the name is filled in here. reload() later swaps this for the
					// registered instance that holds the functions.
					JsonObject optionObj = new JsonObject();
					optionObj.addProperty("name", optionName);
					try
					{
						Field field = PluginAction.class.getDeclaredField("option");
						resolvedOption = context.deserialize(optionObj, field.getType());
					}
					catch (Exception e)
					{
						resolvedOption = context.deserialize(optionObj, PluginActionOptions.class);
					}
				}

				return new PluginAction<>(Var.unsafeCast(resolvedOption), Var.unsafeCast(resolvedParam));
			}
		}
	}

	/**
	 * Holds identifiers, logic implementations, and parameters for all supported action types.
	 */
	public static class PluginActionOptions<T extends Serializable> implements Serializable
	{
		@Serial
		private static final long serialVersionUID = 1L;

		public static final Map<String, PluginActionOptions<?>> OPTIONS_REGISTRY = new HashMap<>();

		public static final PluginActionOptions<AnimatePacket.Animation> ANIMATION = AnimationActionOption.getAnimationAction();

		public static final PluginActionOptions<WaitActionOption.WaitAction> WAIT = WaitActionOption.getWaitAction();

		public static final PluginActionOptions<String> COMMAND = CommandActionOption.getCommandAction();

		public static final PluginActionOptions<PathActionOption.PathAction> PATH = PathActionOption.getPathAction();

		public static final PluginActionOptions<String> SERVER = ServerActionOption.getServerAction();

		public static final PluginActionOptions<ConditionActionOption.ConditionAction> LOOP = LoopActionOption.getLoopAction();

		public static final PluginActionOptions<SetVariableActionOption.VariableOption<?>> SET_VARIABLE = SetVariableActionOption.getVariableAction();

		public static final PluginActionOptions<ConditionActionOption.ConditionAction> CONDITION = ConditionActionOption.getConditionAction();

		public static final PluginActionOptions<Serializable> STOP = StopActionOption.getStopAction();

		public static final PluginActionOptions<NpcActionOption.DummyOptionHolder> NPC = NpcActionOption.getNpcAction();

		public static final PluginActionOptions<Boolean> STATUS = StatusActionOption.getStatusAction();

		public static final PluginActionOptions<Path.SerializablePath.SerializableLocation> CHANGE_LOCATION = ChangeLocationActionOption.getChangeLocationAction();

		final String name;
		final transient T defaultValue;
		final transient Function<T, NpcClickAction> function;
		final transient BiFunction<T, Player, ItemBuilder> icon;
		final transient BiFunction<T, PluginActionData, T> clickAction;
		final transient Class<T> paramClass;

		private PluginActionOptions(@NotNull String name, @Nullable T defaultValue, @NotNull Function<T, NpcClickAction> function, @NotNull BiFunction<T, Player, ItemBuilder> icon, @NotNull BiFunction<T, PluginActionData, T> clickAction, @NotNull Class<T> paramClass)
		{
			this.name = name;
			this.defaultValue = defaultValue;
			this.function = function;
			this.icon = icon;
			this.clickAction = clickAction;
			this.paramClass = paramClass;

			// Every constructed option registers itself by name, and a later one with the same
			// name replaces the earlier one.
			OPTIONS_REGISTRY.put(name, this);
		}

		public PluginActionOptions(@NotNull AbstractPluginActionOption<T> option)
		{
			this.name = option.getName();
			this.defaultValue = option.getDefaultValue();
			this.function = option::getAction;
			this.icon = option::getIcon;
			this.clickAction = option::getClickAction;
			this.paramClass = option.getParamClass();

			OPTIONS_REGISTRY.put(name, this);
		}

		public static @Nullable PluginActionOptions<?> getFromMaterial(@NotNull Material material)
		{
			// Each icon is built with a null param and a null player. The first match follows
			// HashMap order, which is unspecified.
			return OPTIONS_REGISTRY.values().stream().filter(opt -> opt.icon.apply(null, null).build().getType() == material).findFirst().orElse(null);
		}

		public T getDefaultValue()
		{
			return defaultValue;
		}

		@Override
		public int hashCode()
		{
			// Equality and hash use only the name, so a deserialized copy matches the registered
			// option.
			return this.name.hashCode();
		}

		public String getName(Player player)
		{
			return LocalizationManager.get(player, "actions." + this.name + ".title");
		}

		@NotNull
		public ItemBuilder getDefaultItem(Player player)
		{
			// The default item drops the icon's click handler and lore.
			return this.icon.apply(null, player).setName(getName(player)).setClickHandler(null).setLore(new ArrayList<>());
		}

		/**
		 * Re-links detached, serialized options with live static memory instances during the initialization phase.
		 */
		<V extends Serializable> PluginActionOptions<V> getOption()
		{
			// The name is lower-cased for the lookup while registration keeps it as given, so only
			// names registered in lower case are found.
			PluginActionOptions<?> registered = OPTIONS_REGISTRY.get(this.name.toLowerCase());
			// The registered instance must be of this class or a subclass.
			if (registered != null && this.getClass().isAssignableFrom(registered.getClass())) {
				return Var.unsafeCast(registered);
			}

			NpcPlugin.plugin.getLogger().severe("Failed to get canonical option for: " + this.name + ". It may have been removed or renamed.");
			return null;
		}

	    @Override
		public boolean equals(Object obj)
		{
			if(this == obj)
				return true;
			if(!(obj instanceof PluginActionOptions<?> that))
				return false;
			return this.name.equals(that.name);
		}

		public record PluginActionData(@NotNull InventoryClickEvent event, @NotNull NPC npc, @NotNull PluginAction<?> actionInstance, boolean
				withTeleport, int page, @NotNull NpcClickActionImpl impl)
		{

			@NotNull
			@Override
			public InventoryClickEvent event()
			{
				return event;
			}

			@NotNull
			@Override
			public NPC npc()
			{
				return npc;
			}

			@Override
			public @NotNull PluginAction<?> actionInstance()
			{
				return actionInstance;
			}

			@Override
			public @NotNull NpcClickActionImpl impl()
			{
				return impl;
			}
		}
	}
}
