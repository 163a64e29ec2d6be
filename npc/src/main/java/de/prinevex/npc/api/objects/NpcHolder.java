package de.prinevex.npc.api.objects;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.ai.GoalSelector;
import de.prinevex.npc.api.manager.NpcCombatManager;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Something whose NPC options can be edited in the NPC menus: an NPC itself, or a set of options
 * that an action applies to an NPC later.
 * <p>
 * The options are kept in sets by ID. The set under {@link #GLOBAL_UUID} holds what every viewer
 * sees; a player whose persistent data holds another set's ID under {@link #getKey(Player)} sees
 * that set's values over the global ones.
 */
public abstract class NpcHolder implements InventoryHolder
{
    /**
     * The ID of the option set that every viewer sees.
     */
    public static final UUID GLOBAL_UUID = new UUID(0, 0);

    /**
     * The option sets by ID.
     */
    protected Map<UUID, Map<NpcOption<?, ?>, Object>> options = new ConcurrentHashMap<>();
    /**
     * The name of this holder.
     */
    protected NpcName name = NpcName.empty();
    private transient boolean changed = false;

    /**
     * Creates a holder with an empty global option set.
     */
    protected NpcHolder()
    {
        options.put(GLOBAL_UUID, new HashMap<>());
    }

    /**
     * Gets the UUID of the NPC this holder belongs to.
     *
     * @return the UUID, may be null
     */
    public abstract UUID getUUID();

    /**
     * Gets the goal selector that runs the goals, if this holder has one.
     *
     * @return the goal selector, or null
     */
    @Nullable
    protected abstract GoalSelector getGoalSelector();

    /**
     * Gets the name as every viewer sees it without placeholders filled in.
     *
     * @return the name
     */
    @NotNull
    public WrappedComponent getName()
    {
        return name.getName() != null ? name.getName() : WrappedComponent.create(null);
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(@NotNull NpcName name)
    {
        this.name = name;
    }

    /**
     * Marks that this holder has changes that are not saved yet.
     */
    public void markChange()
    {
        changed = true;
    }

    /**
     * Tells whether this holder has changes that are not saved yet.
     *
     * @return true if there are unsaved changes
     */
    public boolean hasUnsavedChanges()
    {
        return changed;
    }

    /**
     * Saves this holder. The base class only clears the change mark.
     *
     * @throws IOException if saving fails
     */
    public void save() throws IOException
    {
        changed = false;
    }

    /**
     * Gets the key under which a player's persistent data holds the ID of the option set the
     * player sees of this holder's NPC.
     *
     * @param player the player
     * @return the key
     */
    @NotNull
    protected NamespacedKey getKey(@NotNull Player player)
    {
        return new NamespacedKey(NpcApi.plugin, "options-" + getUUID());
    }

    /**
     * Gets the global value of an option, or its default when it has none.
     *
     * @param option the option
     * @param <T>    the value type
     * @return the value
     */
    public <T> T getOption(@NotNull NpcOption<T, ?> option)
    {
        Map<NpcOption<?, ?>, Object> global = options.get(GLOBAL_UUID);
        return global != null && global.containsKey(option) ? Var.unsafeCast(global.get(option)) : option.getDefaultValue();
    }

    /**
     * Gets the value of an option that one player sees: the value of the player's own option set,
     * else the global value, else the default.
     *
     * @param option the option
     * @param player the player, null for the global value
     * @param <T>    the value type
     * @return the value
     */
    public <T> T getOption(@NotNull NpcOption<T, ?> option, @Nullable Player player)
    {
        Map<NpcOption<?, ?>, Object> own = player == null ? null : options.get(getOptionSet(player));
        return own != null && own.containsKey(option) ? Var.unsafeCast(own.get(option)) : getOption(option);
    }

    /**
     * Sets the global value of an option. Null is a value of its own (for example no glow). A save
     * holds the same lock, so it writes the options as they were when it began.
     *
     * @param option the option
     * @param value  the value
     * @param <T>    the value type
     */
    public synchronized <T> void setOption(@NotNull NpcOption<T, ?> option, @Nullable T value)
    {
        options.computeIfAbsent(GLOBAL_UUID, id -> new HashMap<>()).put(option, value);
    }

    /**
     * Gets the ID of the option set a player sees.
     *
     * @param player the player
     * @return the ID of the player's set, or {@link #GLOBAL_UUID}
     */
    @NotNull
    protected UUID getOptionSet(@NotNull Player player)
    {
        String id = player.getPersistentDataContainer().get(getKey(player), PersistentDataType.STRING);
        try
        {
            return id == null ? GLOBAL_UUID : UUID.fromString(id);
        }
        catch(IllegalArgumentException e)
        {
            return GLOBAL_UUID;
        }
    }

    /**
     * Gets the combat values, which are created on first use.
     *
     * @return the combat values
     */
    @NotNull
    public synchronized NpcCombatManager getCombatManager()
    {
        return Var.unsafeCast(options.computeIfAbsent(GLOBAL_UUID, id -> new HashMap<>())
                .computeIfAbsent(NpcOption.COMBAT_MANAGER, option -> new NpcCombatManager()));
    }

    /**
     * Gets the goals. The list is the stored one, so changes to it are kept.
     *
     * @return the goals
     */
    @NotNull
    public synchronized List<Goal> getGoals()
    {
        return Var.unsafeCast(options.computeIfAbsent(GLOBAL_UUID, id -> new HashMap<>())
                .computeIfAbsent(NpcOption.GOALS, option -> NpcOption.GOALS.getDefaultValue()));
    }

    /**
     * Gives an empty chest inventory held by this holder. The menus build their own inventories
     * with this holder as their holder.
     *
     * @return the inventory
     */
    @Override
    @NotNull
    public Inventory getInventory()
    {
        return Bukkit.createInventory(this, 54, getName().toLegacy(false));
    }
}
