package de.prinevex.npc.plugin.objects;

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

import de.prinevex.npc.api.events.NpcPlayerEvent;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.scheduler.SchedulerProvider;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.serialize.ObjectSaver;
import de.prinevex.npc.api.wrapper.packets.AnimatePacket;
import de.prinevex.npc.plugin.NpcPlugin;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.apache.commons.lang3.tuple.Pair;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal implementation of {@link NpcClickAction}.
 * <p>
 * Handles serialization, execution logic, and state management for NPC actions.
 *
 */
@JsonAdapter(NpcClickActionImpl.JsonFactory.class)
public class NpcClickActionImpl implements NpcClickAction
{
    /**
     * Registry for players currently waiting on a command-based wait action.
     */
    public static final Map<UUID, List<WaitActionOption.CommandWaitData>> waitingPlayers = new ConcurrentHashMap<>();
    private static final long serialVersionUID = 1L;
    /**
     * Built through an overridable method, so subclasses can supply their own settings item.
     */
    public transient BiFunction<Player, NPC, ItemStack> customItem = getCustomItem();
    protected List<PluginAction<?>> actions = new ArrayList<>();
    /**
     * Only the keys are read here. The stored value is always 0.
     */
    transient Map<UUID, Long> runningPlayers = new ConcurrentHashMap<>();
    private NpcClickActionImpl parent;
    private boolean runOnShow = false;

    /**
     * Constructs a new action implementation with an optional parent.
     *
     * @param parent The parent action implementation
     */
    public NpcClickActionImpl(@Nullable NpcClickActionImpl parent) {
        this.parent = parent;
    }

    /**
     * Constructs a new action implementation with no parent.
     */
    public NpcClickActionImpl() {
        this(null);
    }

    /**
     * Gets the parent of this action sequence.
     *
     * @return The parent implementation, or {@code null} if it is a root action
     */
    @Nullable
    public NpcClickActionImpl getParent() {
        return parent;
    }

    /**
     * Cancels all currently running instances of this action.
     *
     * @return {@code true} if any instances were cancelled
     */
    public boolean cancel() {
        // Only this instance's map is cleared. Entries for the player in waitingPlayers stay.
        boolean wasRunning = !runningPlayers.isEmpty();
        runningPlayers.clear();
        return wasRunning;
    }

    /**
     * Checks if this action should run when an NPC is shown to a player.
     *
     * @return {@code true} if the action should run on show
     */
    public boolean runOnShow() {
        return runOnShow;
    }

    /**
     * Java deserialization skips field initializers, so transient fields come back null and are
     * rebuilt here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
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
     *
     * @param pluginActionOptions the type/option of the action
     * @param param               the parameters for the action
     * @param <T>                 the type of the parameters
     */
    public <T extends Serializable> void add(@NotNull PluginActionOptions<T> pluginActionOptions, @Nullable T param) {
        add(new PluginAction<>(pluginActionOptions, param));
    }

    /**
     * Adds a new action to the sequence.
     *
     * @param action the action instance to add
     * @param <T>    the type of the parameters
     */
    public <T extends Serializable> void add(@NotNull PluginAction<T> action) {
        actions.add(action);
    }

    /**
     * Inserts an action at a specific index in the sequence.
     *
     * @param index  the index to insert at
     * @param action the action instance to add
     * @param <T>    the type of the parameters
     */
    public <T extends Serializable> void insert(int index, @NotNull PluginAction<T> action) {
        actions.add(index, action);
    }

    @Override
    public NpcClickAction copy() {
        // The copy starts without a parent and with runOnShow false. Nested copies get their
        // parent only when initialize runs.
        NpcClickActionImpl copy = new NpcClickActionImpl();

        // Condition and loop parameters get a deep copy of their nested sequence. All other
        // parameters are shared with the original by reference.
        List<PluginAction<? extends Serializable>> copyList = actions.stream().map(pluginAction ->
        {
            if(pluginAction.param instanceof LoopActionOption.ForLoopAction forLoopAction)
                return new PluginAction<>(pluginAction.option, Var.unsafeCast(new LoopActionOption.ForLoopAction(forLoopAction.getStart(), forLoopAction.getValue(), forLoopAction.getStep(), (NpcClickActionImpl) forLoopAction.getClickAction().copy())));

            if(pluginAction.param instanceof ConditionActionOption.ConditionAction conditionAction)
                return new PluginAction<>(pluginAction.option, Var.unsafeCast(new ConditionActionOption.ConditionAction(conditionAction.getValue(), (NpcClickActionImpl) conditionAction.getClickAction().copy())));

            return new PluginAction<>(Var.unsafeCast(pluginAction.option), pluginAction.param);
        }).toList();

        copy.actions.addAll(copyList);

        return copy;
    }

    /**
     * Removes an action from the sequence.
     *
     * @param action the action instance to remove
     */
    public void remove(@NotNull PluginAction<? extends Serializable> action) {
        actions.remove(action);
    }

    /**
     * Removes all actions from the sequence.
     */
    public void clear() {
        actions.clear();
    }

    /**
     * Converts raw deserialized parameters into their typed form and links nested action sequences to this one.
     *
     * @return this instance
     */
    @Override
    @NotNull
    public NpcClickActionImpl initialize() {
        // Iterates over a snapshot so that changes to the actions list cannot disturb the loop.
        new ArrayList<>(actions).forEach(pluginAction ->
        {
            // Deserialized options are placeholders that carry only a name. reload swaps in the
            // registered instance, which holds the transient paramClass and functions used below.
            pluginAction.reload();

            if(pluginAction.param != null && pluginAction.option != null)
            {
                Class<?> trueType = pluginAction.option.paramClass;
                if(trueType != null)
                {
                    Serializable currentParam = pluginAction.param;

                    if(currentParam instanceof Map<?, ?> paramMap)
                    {
                        // The "$subType" key comes from a "loop:for" or "loop:while" name and
                        // picks the concrete loop class. "for" maps to ForLoopAction and "while"
                        // to ConditionAction.
                        if(paramMap.containsKey("$subType"))
                        {
                            Object token = paramMap.get("$subType");
                            if("for".equals(token))
                                trueType = LoopActionOption.ForLoopAction.class;
                            else if("while".equals(token))
                                trueType = ConditionActionOption.ConditionAction.class;
                        }
                        else if(trueType == ConditionActionOption.ConditionAction.class)
                        {
                            // Without a subtype, a condition map holding "start" or "step" is read
                            // as a for-loop.
                            if(paramMap.containsKey("start") || paramMap.containsKey("step"))
                                trueType = LoopActionOption.ForLoopAction.class;
                        }

                        // A generic Map from JSON is converted to the typed parameter by writing
                        // it back to a JSON tree and reading that as trueType.
                        JsonElement jsonTree = ObjectSaver.CLEAN_GSON.toJsonTree(paramMap);
                        pluginAction.param = Var.unsafeCast(ObjectSaver.CLEAN_GSON.fromJson(jsonTree, trueType));
                    }
                    else if(!trueType.isInstance(pluginAction.param))
                    {
                        JsonElement jsonTree = ObjectSaver.CLEAN_GSON.toJsonTree(pluginAction.param);
                        pluginAction.param = Var.unsafeCast(ObjectSaver.CLEAN_GSON.fromJson(jsonTree, trueType));
                    }
                }
            }

            // A bare number of seconds for WAIT becomes a time-based WaitAction.
            if(pluginAction.param instanceof Double seconds && pluginAction.option.equals(PluginActionOptions.WAIT))
                pluginAction.param = Var.unsafeCast(new WaitActionOption.WaitAction().setTime(seconds));

            // A Pair of a SerializablePath and a Float speed for PATH becomes a PathAction. Pairs
            // holding other types are left as they are.
            if(pluginAction.param instanceof Pair pair && pluginAction.option.equals(PluginActionOptions.PATH))
            {
                Object pathKey = pair.getKey();
                if(pathKey instanceof Path.SerializablePath path)
                {
                    Object speedValue = pair.getValue();
                    if(speedValue instanceof Float speed)
                        pluginAction.param = Var.unsafeCast(new PathActionOption.PathAction().setPath(path).setSpeed(speed));
                }
            }

            // Nested sequences are linked to this one as parent, so stopAll and end-of-sequence
            // handling climb back up. A sequence that refers to itself is skipped to avoid endless
            // recursion.
            if(pluginAction.param instanceof ConditionActionOption.ConditionAction conditionAction && !conditionAction.getClickAction().equals(this))
            {
                NpcClickActionImpl childImpl = conditionAction.getClickAction();
                childImpl.parent = this;

                if(!childImpl.equals(this))
                    conditionAction.getClickAction().initialize();
            }
            else
            {
                // This return leaves only the lambda, so the action is skipped and the loop goes
                // on.
                if(pluginAction.param == null) return;

                try
                {
                    // Any NpcClickAction held in a field declared on the parameter's own class is
                    // initialized too. Superclass fields are not scanned, and any reflection
                    // failure is swallowed.
                    for(Field subField : pluginAction.param.getClass().getDeclaredFields())
                    {
                        subField.setAccessible(true);
                        Object fieldValue = subField.get(pluginAction.param);
                        if(fieldValue instanceof NpcClickAction subAction)
                            subAction.initialize();
                    }
                }
                catch(Exception ignored)
                {
                }
            }
        });

        return this;
    }

    /**
     * Gets all actions in the sequence.
     *
     * @return An unmodifiable list of actions
     */
    @NotNull
    public List<PluginAction<?>> getActions() {
        return Collections.unmodifiableList(actions);
    }

    /**
     * Gets the map of players running this specific action in the context of an event.
     *
     * @param event The player event
     * @return Map of running player UUIDs, or null if not applicable
     */
    @Nullable
    public Map<UUID, Long> getRunningPlayers(@NotNull NpcPlayerEvent event) {
        // Running state is kept on the NPC's top-level click action, not on this instance, so
        // nested sequences share the root's map. If the NPC's click event is not an
        // NpcClickActionImpl, null is returned and nothing runs.
        return event.getNpc().getClickEvent() instanceof NpcClickActionImpl impl ? impl.runningPlayers : null;
    }

    @Override
    public void call(@NotNull NpcPlayerEvent event) {
        call(event, false, null);
    }

    void call(@NotNull NpcPlayerEvent event, boolean ignoreRunning, @Nullable Runnable onEnd) {
        // Clicks are ignored while the NPC is walking for this player.
        if(event.getNpc().isWalking(event.getPlayer())) return;

        UUID playerId = event.getPlayer().getUniqueId();
        Map<UUID, Long> players = getRunningPlayers(event);

        List<WaitActionOption.CommandWaitData> playerData = waitingPlayers.get(playerId);
        if(playerData != null && playerData.removeIf(data -> data.event().getNpc().getUUID().equals(event.getNpc().getUUID())))
        {
            if(playerData.isEmpty())
                waitingPlayers.remove(playerId);
        }
        else if(players == null || (players.containsKey(playerId) && !ignoreRunning) || actions.isEmpty())
            return;

        // Clicking again while this player waits on a command for the same NPC drops those waits
        // and starts over from the first action, even though the player may still be marked as
        // running.
        players.put(playerId, 0L);
        // The first step is scheduled on the server thread, not run inside the calling event.
        SchedulerProvider.get().runSync(() -> runAsync(playerId, 0, event, onEnd));
    }

    /**
     * Executes the action sequence asynchronously (scheduled on the server thread).
     *
     * @param playerId The UUID of the player
     * @param index    The current index of the action to execute
     * @param event    The event triggered
     * @param onEnd    Task to run after completion
     */
    public void runAsync(UUID playerId, int index, @NotNull NpcPlayerEvent event, @Nullable Runnable onEnd) {
        Map<UUID, Long> players = getRunningPlayers(event);
        if(players == null) return;

        boolean contains = players.containsKey(playerId);

        // Being in the running map is what keeps a run alive. cancel() or stopAll removes the
        // player, and the next step then falls through to the end branch.
        if(contains && index < actions.size())
        {
            PluginAction<?> action = actions.get(index);
            if(PluginActionOptions.STOP.equals(action.option))
            {
                stopAll(playerId);
                return;
            }

            if(PluginActionOptions.WAIT.equals(action.option) && action.param instanceof WaitActionOption.WaitAction wait)
            {
                if(wait.isTimeSelected)
                {
                    // Seconds are turned into server ticks at 20 per second, truncated. 1.5 s
                    // gives 30 ticks, and 0.07 s gives 1.4, which becomes 1 tick.
                    SchedulerProvider.get().runDelayed(() -> runAsync(playerId, index + 1, event, onEnd), (long) (wait.getTime() * 20));
                    return;
                }
                else if(wait.getCommand() != null && !wait.getCommand().trim().isEmpty())
                {
                    // The stored index is the step after the wait, so a resumed run continues past
                    // it. Entries are grouped per player in a synchronized list.
                    waitingPlayers.computeIfAbsent(event.getPlayer().getUniqueId(), k -> Collections.synchronizedList(new ArrayList<>()))
                            .add(new WaitActionOption.CommandWaitData(index + 1, event, wait.getCommand().trim(), this, onEnd));
                    return;
                }
            }

            // The continuation goes to the parameter before the action executes, so the action
            // decides when the next step runs rather than this method.
            if(action.param instanceof WaitActionOption.NextAction nextAction)
                nextAction.setNext(() -> runAsync(playerId, index + 1, event, onEnd));

            // Checked again just before the action executes, after the continuation has been
            // handed to a NextAction.
            if(!players.containsKey(playerId)) return;

            NpcClickAction executable = action.option != null && action.option.function != null ? action.option.function.apply(Var.unsafeCast(action.param)) : null;

            // The event is uncancelled before each action, so a cancel set by an earlier step does
            // not stop this one. Only a cancel set by this action stops the chain below.
            if(event instanceof Cancellable cancellable)
                cancellable.setCancelled(false);

            if(executable != null)
                executable.call(event);

            // A DELETE reset ends the whole run for this player, parents included, right after it
            // executes.
            if(action.isDelete())
            {
                stopAll(playerId);
                return;
            }

            // An action that cancels the event ends the chain here. Any continuation it was given
            // then decides whether the sequence goes on.
            if(event instanceof Cancellable cancelled && cancelled.isCancelled())
                return;

            runAsync(playerId, index + 1, event, onEnd);
        }
        else
        {
            // Only the root removes the player. A nested sequence hands control back to its caller
            // through onEnd instead.
            if(parent == null)
                stopAll(playerId);

            // onEnd runs only if the player was still registered when this step began, so a
            // cancelled nested run does not resume its parent.
            if(onEnd != null && contains)
                onEnd.run();
        }
    }

    /**
     * Stops the action sequence for a player and all its parents.
     *
     * @param playerId The player UUID
     */
    public void stopAll(UUID playerId) {
        runningPlayers.remove(playerId);
        if(parent != null) parent.stopAll(playerId);
    }

    /**
     * Gets the custom configuration item for this action sequence.
     *
     * @return The function to generate the config item
     */
    @Nullable
    protected BiFunction<Player, NPC, ItemStack> getCustomItem() {
        return (player, npc) ->
        {
            return new ItemBuilder(Material.TRIPWIRE_HOOK)
                    .setName(LocalizationManager.get(player, "actions.runonshow.title"))
                    .addLore(LocalizationManager.getAsList(player, "actions.runonshow.description"))
                    .addLore(runOnShow ? LocalizationManager.get(player, "misc.enabled") : LocalizationManager.get(player, "misc.disabled"))
                    .addEnchantmentGlint(runOnShow)
                    .setClickHandler(event ->
                    {
                        event.setCancelled(true);
                        ((Player) event.getWhoClicked()).playSound(event.getWhoClicked().getLocation(), Sound.UI_BUTTON_CLICK, 1, 1);

                        // Toggles the flag, marks the NPC as changed so it is saved, and redraws
                        // the item so its lore and glint show the new state.
                        runOnShow = !runOnShow;
                        npc.markChange();

                        // Goes through the field rather than the lambda, so a replaced customItem
                        // is what gets redrawn.
                        event.setCurrentItem(customItem.apply(player, npc));
                    })
                    .build();
        };
    }

    /**
     * Represents a single action instance within a sequence.
     *
     * @param <T> The type of parameters for this action
     */
    @JsonAdapter(PluginAction.GsonAdapter.class)
    public static class PluginAction<T extends Serializable> implements Serializable
    {
        private static final long serialVersionUID = 1L;
        T param;
        private PluginActionOptions<T> option;
        private transient boolean reloaded = false;

        /**
         * Constructs a new action instance.
         *
         * @param option The type of action
         * @param param  The parameters
         */
        public PluginAction(PluginActionOptions<T> option, T param) {
            this.option = option;
            this.param = param;
        }

        /**
         * Checks if this action is a "DELETE" reset action.
         *
         * @return {@code true} if it is a delete action
         */
        public boolean isDelete() {
            // True only for a RESET action whose mode is DELETE.
            return option == PluginActionOptions.RESET && param instanceof ResetActionOption.ResetMode resetMode && resetMode == ResetActionOption.ResetMode.DELETE;
        }

        /**
         * The swap happens at most once per instance. A name with no registered option only logs a
         * warning and keeps the placeholder.
         */
        private void reload() {
            if(option != null)
            {
                PluginActionOptions<T> reloadedOption = option.getOption();
                if(!reloaded && reloadedOption != null)
                {
                    option = reloadedOption;
                    reloaded = true;
                }
                else if(reloadedOption == null)
                    NpcPlugin.plugin.getLogger().warning("Failed to reload PluginActionOption for: " + option.name + ". It might be missing or renamed.");
            }
        }

        /**
         * Gets the display name of this specific action.
         *
         * @param player The player for localization
         * @return The type name component
         */
        @NotNull
        public Component getTypeName(Player player) {
            return option != null ? option.getName(player) : LocalizationManager.get(player, "actions.invalid.title");
        }

        /**
         * Gets an item representing this action instance for the editor GUI.
         *
         * @param player The player for localization
         * @return The item supplier
         */
        @NotNull
        public Supplier<ItemBuilder> getIcon(Player player) {
            if(option == null || option.icon == null)
                return () -> new ItemBuilder(Material.BARRIER).setName(LocalizationManager.get(player, "actions.invalid.title")).setLore(LocalizationManager.getAsList(player, "actions.invalid.description"));

            return () -> option.icon.apply(param, player)
                    .setName(getTypeName(player).color(NamedTextColor.GREEN).decoration(TextDecoration.ITALIC, false))
                    .hideFlags(true)
                    .hideAttributes();
        }

        /**
         * Gets the interaction handler for this action in the editor GUI.
         *
         * @param npc          The target NPC
         * @param withTeleport If teleport is requested
         * @param page         The current page of the view
         * @param impl         The parent action implementation
         * @return The inventory click handler
         */
        @NotNull
        public Consumer<InventoryClickEvent> getConsumer(@NotNull NPC npc, boolean withTeleport, int page, @NotNull NpcClickActionImpl impl) {
            return inventoryClickEvent ->
            {
                if(option != null)
                    param = option.clickAction.apply(param, new PluginActionOptions.PluginActionData(inventoryClickEvent, npc, this, withTeleport, page, impl));
            }
            ;
        }

        /**
         * Gets the parameters for this action.
         *
         * @return The parameters
         */
        public T getParam() {
            return param;
        }

        /**
         * Gets the type/option of this action.
         *
         * @return The option
         */
        public PluginActionOptions<T> getOption() {
            return option;
        }

        /**
         * Gson adapter for serializing/deserializing plugin actions.
         */
        public static final class GsonAdapter implements JsonSerializer<PluginAction<?>>, JsonDeserializer<PluginAction<?>>
        {
            @Override
            public JsonElement serialize(PluginAction<?> src, Type typeOfSrc, JsonSerializationContext context) {
                JsonObject obj = new JsonObject();
                // Actions without an option are written as an empty object.
                if(src.option == null) return obj;

                String optionName = src.option.name;
                // Loop actions add the parameter's concrete class to the key, so reading can tell
                // a for-loop from a while-loop.
                if("loop".equalsIgnoreCase(optionName))
                {
                    if(src.param instanceof LoopActionOption.ForLoopAction)
                        optionName = "loop:for";
                    else optionName = "loop:while";
                }

                // A null parameter is written as {}, which the deserializer reads back as null.
                if(src.param == null)
                    obj.add(optionName, new JsonObject());
                else obj.add(optionName, context.serialize(src.param));

                return obj;
            }

            @Override
            public PluginAction<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                if(json == null || json.isJsonNull())
                    return new PluginAction<>(null, null);

                JsonObject obj = json.getAsJsonObject();
                Object resolvedParam = null;

                String optionName = null;
                String subType = null;

                // Two layouts are accepted: an object with "option" and "param" fields, or a
                // single key that is the option name mapped to its parameter.
                if(obj.has("param") || obj.has("option"))
                {
                    if(obj.has("option") && obj.get("option").isJsonObject())
                    {
                        JsonObject optionObj = obj.getAsJsonObject("option");
                        if(optionObj.has("name"))
                            optionName = optionObj.get("name").getAsString();
                    }

                    if(optionName != null && optionName.contains(":"))
                    {
                        String[] parts = optionName.split(":", 2);
                        optionName = parts[0];
                        subType = parts[1];
                    }

                    if(obj.has("param") && !obj.get("param").isJsonNull())
                    {
                        JsonElement paramElem = obj.get("param");
                        if(paramElem.isJsonObject())
                        {
                            if(paramElem.getAsJsonObject().entrySet().isEmpty())
                            {
                                resolvedParam = null;
                            }
                            else
                            {
                                if(subType != null)
                                    paramElem.getAsJsonObject().addProperty("$subType", subType);

                                // Object parameters stay generic Maps here. initialize later turns
                                // them into the option's parameter class.
                                resolvedParam = context.deserialize(paramElem, Map.class);
                            }
                        }
                        else
                            resolvedParam = paramElem.getAsString();
                    }
                }
                else
                {
                    // Only the first entry of the single-key layout is read. Any other keys are
                    // ignored.
                    var iterator = obj.entrySet().iterator();

                    if(iterator.hasNext())
                    {
                        var entry = iterator.next();
                        optionName = entry.getKey();
                        JsonElement valueElem = entry.getValue();
                        if(optionName != null && optionName.contains(":"))
                        {
                            String[] parts = optionName.split(":", 2);
                            optionName = parts[0];
                            subType = parts[1];
                        }

                        if(valueElem != null && !valueElem.isJsonNull())
                        {
                            if(valueElem.isJsonObject())
                            {
                                if(valueElem.getAsJsonObject().entrySet().isEmpty())
                                    resolvedParam = null;
                                else
                                {
                                    if(subType != null)
                                        valueElem.getAsJsonObject().addProperty("$subType", subType);

                                    resolvedParam = context.deserialize(valueElem, Map.class);
                                }
                            }
                            else if(valueElem.isJsonArray())
                                resolvedParam = context.deserialize(valueElem, List.class);
                            else
                                resolvedParam = valueElem.getAsString();
                        }
                    }
                }

                // The option is rebuilt from {"name": ...} alone, so its transient fields are
                // empty until reload replaces it.
                Object placeholderOption = null;
                if(optionName != null)
                {
                    JsonObject dummyOptionJson = new JsonObject();
                    dummyOptionJson.addProperty("name", optionName);
                    try
                    {
                        // Tries the declared field type first, then falls back to the raw options
                        // class.
                        Field optionField = PluginAction.class.getDeclaredField("option");
                        placeholderOption = context.deserialize(dummyOptionJson, optionField.getType());
                    }
                    catch(Exception e)
                    {
                        placeholderOption = context.deserialize(dummyOptionJson, PluginActionOptions.class);
                    }
                }

                return new PluginAction<>(Var.unsafeCast(placeholderOption), Var.unsafeCast(resolvedParam));
            }
        }
    }

    /**
     * Central registry of all available {@link PluginActionOptions}.
     *
     * @param <T> The type of parameters for this action
     */
    public static class PluginActionOptions<T extends Serializable> implements Serializable
    {
        /**
         * A registry map for PluginActionOptions for easy lookups.
         */
        public static final Map<String, PluginActionOptions<?>> OPTIONS_REGISTRY = new HashMap<>();

        // == ACTION DEFINITIONS ==
        public static final PluginActionOptions<AnimatePacket.Animation> ANIMATION = AnimationActionOption.getAnimationAction();
        public static final PluginActionOptions<WaitActionOption.WaitAction> WAIT = WaitActionOption.getWaitAction();
        public static final PluginActionOptions<CommandActionOption.CommandAction> COMMAND = CommandActionOption.getCommandAction();
        public static final PluginActionOptions<PathActionOption.PathAction> PATH = PathActionOption.getPathAction();
        public static final PluginActionOptions<String> SERVER = ServerActionOption.getServerAction();
        public static final PluginActionOptions<ConditionActionOption.ConditionAction> LOOP = LoopActionOption.getLoopAction();
        public static final PluginActionOptions<SetVariableActionOption.VariableOption<?>> SET_VARIABLE = SetVariableActionOption.getVariableAction();
        public static final PluginActionOptions<ConditionActionOption.ConditionAction> CONDITION = ConditionActionOption.getConditionAction();
        public static final PluginActionOptions<Serializable> STOP = StopActionOption.getStopAction();
        public static final PluginActionOptions<NpcActionOption.DummyOptionHolder> NPC = NpcActionOption.getNpcAction();
        public static final PluginActionOptions<ResetActionOption.ResetMode> RESET = ResetActionOption.getResetAction();
        public static final PluginActionOptions<Boolean> STATUS = StatusActionOption.getStatusAction();
        public static final PluginActionOptions<Path.SerializablePath.SerializableLocation> CHANGE_LOCATION = ChangeLocationActionOption.getChangeLocationAction();
        // == ACTION DEFINITIONS END ==
        private static final long serialVersionUID = 1L;
        @NotNull
        final String name;
        @Nullable
        final transient Supplier<T> defaultValue;
        @NotNull
        final transient BiFunction<T, PluginActionData, T> clickAction;
        @NotNull
        final transient Function<T, NpcClickAction> function;
        @NotNull
        final transient BiFunction<T, Player, ItemBuilder> icon;

        final transient Class<T> paramClass;

        private PluginActionOptions(@NotNull String name, @Nullable Supplier<T> defaultValue, @NotNull Function<T, NpcClickAction> function,
                                    @NotNull BiFunction<T, Player, ItemBuilder> icon, @NotNull BiFunction<T, PluginActionData, T> clickAction, @NotNull Class<T> paramClass) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.function = function;
            this.icon = icon;
            this.clickAction = clickAction;
            this.paramClass = paramClass;

            // Every option registers itself by name, and a later one with the same name replaces
            // the earlier entry.
            OPTIONS_REGISTRY.put(name, this);
        }

        public PluginActionOptions(@NotNull AbstractPluginActionOption<T> pluginActionOption) {
            this.name = pluginActionOption.getName();
            this.defaultValue = pluginActionOption.getDefaultValue();
            this.function = pluginActionOption::getAction;
            this.icon = pluginActionOption::getIcon;
            this.clickAction = pluginActionOption::getClickAction;
            this.paramClass = pluginActionOption.getParamClass();

            OPTIONS_REGISTRY.put(name, this);
        }

        /**
         * Finds a {@link PluginActionOptions} by its associated {@link Material}, typically used in the GUI.
         *
         * @param material The material of the icon
         * @return The corresponding option, or null if not found
         */
        @Nullable
        public static PluginActionOptions<?> getFromMaterial(@NotNull Material material) {
            // Each icon function is called with a null parameter and player. When several options
            // share a material, HashMap iteration order decides which one is returned.
            return OPTIONS_REGISTRY.values().stream()
                    .filter(option -> option.icon.apply(null, null).build().getType() == material)
                    .findFirst()
                    .orElse(null);
        }

        /**
         * Gets a default configured item for this action type.
         *
         * @param player The player to get localized name for
         * @return The item builder
         */
        @NotNull
        public ItemBuilder getDefaultItem(Player player) {
            return icon.apply(defaultValue.get(), player)
                    .setName(getName(player).decoration(TextDecoration.ITALIC, false))
                    .setClickHandler(null)
                    .setLore(new ArrayList<>());
        }

        /**
         * Gets the localized name of this action.
         *
         * @param player The player for localization
         * @return The localized name component
         */
        public Component getName(Player player) {
            return LocalizationManager.get(player, "actions." + name + ".title");
        }

        /**
         * Attempts to get the current instance of this option from the plugin's registry.
         *
         * @param <V> The type of parameters for this action
         * @return The registered option or null if not found/invalid
         */
        <V extends Serializable> PluginActionOptions<V> getOption() {
            // The lookup lowercases the name, so only options registered under lowercase names can
            // be found.
            PluginActionOptions<?> registeredOption = OPTIONS_REGISTRY.get(name.toLowerCase());

            // Accepted only when the registered instance is of this option's class or a subclass.
            if(registeredOption != null && this.getClass().isAssignableFrom(registeredOption.getClass()))
                return (PluginActionOptions<V>) registeredOption;

            NpcPlugin.plugin.getLogger().severe("Failed to get canonical option for: " + this.name + ". It may have been removed or renamed.");
            return null;
        }

        /**
         * Options are equal by name alone, matching hashCode. A placeholder therefore equals its
         * registered counterpart.
         */
        @Override
        public boolean equals(Object obj) {
            if(this == obj)
                return true;

            if(obj instanceof PluginActionOptions<?> that)
                return this.name.equals(that.name);
            return false;
        }

        /**
         * Gets the default value for this action type.
         *
         * @return The supplier for the default value
         */
        @Nullable
        public Supplier<T> getDefaultValue() {
            return defaultValue;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        /**
         * Data class containing all context needed for an action's click interaction in the GUI.
         *
         * @param event          The triggering click event
         * @param npc            The target NPC
         * @param actionInstance The action being modified
         * @param withTeleport   If teleport is requested
         * @param page           The current page
         * @param impl           The parent action implementation
         */
        public record PluginActionData(
                @NotNull InventoryClickEvent event,
                @NotNull NPC npc,
                @NotNull PluginAction<?> actionInstance,
                boolean withTeleport,
                int page,
                @NotNull NpcClickActionImpl impl
        )
        {
            @NotNull
            public InventoryClickEvent event() {
                return event;
            }

            @NotNull
            public NPC npc() {
                return npc;
            }

            @NotNull
            public PluginAction<?> actionInstance() {
                return actionInstance;
            }

            @NotNull
            public NpcClickActionImpl impl() {
                return impl;
            }
        }
    }

    /**
     * Factory for creating Gson type adapters for {@link NpcClickActionImpl}.
     * Includes cycle detection to prevent infinite recursion during serialization.
     */
    public static final class JsonFactory implements TypeAdapterFactory
    {
        /**
         * Instances currently being written on this thread. Reaching one again writes null instead
         * of recursing forever.
         */
        private static final ThreadLocal<Set<NpcClickActionImpl>> SERIALIZATION_STACK = ThreadLocal.withInitial(HashSet::new);

        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if(!NpcClickActionImpl.class.isAssignableFrom(type.getRawType()))
                return null;

            TypeAdapter<NpcClickActionImpl> delegate = (TypeAdapter<NpcClickActionImpl>) gson.getDelegateAdapter(this, type);

            return (TypeAdapter<T>) new TypeAdapter<NpcClickActionImpl>()
            {
                @Override
                public void write(JsonWriter out, NpcClickActionImpl value) throws IOException {
                    if(value == null)
                    {
                        out.nullValue();
                        return;
                    }

                    Set<NpcClickActionImpl> activeStack = SERIALIZATION_STACK.get();

                    if(!activeStack.add(value))
                    {
                        out.nullValue();
                        return;
                    }

                    try
                    {
                        // More than one entry means this sequence is nested inside another one
                        // being written.
                        boolean isChild = activeStack.size() > 1;

                        JsonElement tree = delegate.toJsonTree(value);

                        if(tree.isJsonObject())
                        {
                            JsonObject obj = tree.getAsJsonObject();

                            // The parent link points back up the tree and would recurse.
                            // initialize restores it after reading.
                            obj.remove("parent");

                            // runOnShow is kept only on top-level sequences that are not death
                            // actions.
                            if(isChild || value instanceof NpcDeathActionImpl)
                                obj.remove("runOnShow");
                        }

                        gson.toJson(tree, out);
                    }
                    finally
                    {
                        // Removed in finally so that a failed write does not leave the instance
                        // marked as in progress.
                        activeStack.remove(value);
                    }
                }

                @Override
                public NpcClickActionImpl read(JsonReader in) throws IOException {
                    // Reading uses the default adapter. parent stays null until initialize runs.
                    return delegate.read(in);
                }
            };
        }
    }
}
