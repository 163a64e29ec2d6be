package de.prinevex.npc.api.objects;

import com.google.gson.reflect.TypeToken;

import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.enums.NpcVisibility;
import de.prinevex.npc.api.enums.SkinParts;
import de.prinevex.npc.api.manager.NpcCombatManager;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.utils.serialize.ObjectSaver;
import de.prinevex.npc.api.wrapper.objects.WrappedEntitySnapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.bukkit.ChatColor;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A setting of an NPC. Each option has a path (its name in files and commands), the class of its
 * value, a default, a form in which it is saved, and the way a change reaches the viewers.
 *
 * @param <T> the type of the value
 * @param <S> the type of the saved form
 */
public final class NpcOption<T, S extends Serializable>
{
    private static final List<NpcOption<?, ?>> VALUES = new ArrayList<>();

    /**
     * Each viewer sees the NPC with the viewer's own skin.
     */
    public static final NpcOption<Boolean, Boolean> USE_PLAYER_SKIN = bool("use-player-skin", false, NPC::respawn);
    /**
     * The NPC is listed in the tab list.
     */
    public static final NpcOption<Boolean, Boolean> SHOW_TAB_LIST = bool("show-tab-list", false, NPC::respawn);
    /**
     * The name above the NPC is hidden.
     */
    public static final NpcOption<Boolean, Boolean> HIDE_NAMETAG = bool("hide-nametag", false, NPC::respawn);
    /**
     * Players are pushed by the NPC.
     */
    public static final NpcOption<Boolean, Boolean> COLLISION = bool("collision", false, NPC::respawn);
    /**
     * The latency shown in the tab list, in milliseconds.
     */
    public static final NpcOption<Integer, Number> LATENCY = new NpcOption<>("latency", Integer.class, Number.class, 0, v -> v, Number::intValue, UnaryOperator.identity(), NPC::respawn, null);
    /**
     * The position in the tab list.
     */
    public static final NpcOption<Integer, Number> LIST_ORDER = new NpcOption<>("list-order", Integer.class, Number.class, 0, v -> v, Number::intValue, UnaryOperator.identity(), NPC::respawn, null);
    /**
     * The distance within which the NPC turns its head to a viewer; 0 turns it off.
     */
    public static final NpcOption<Double, Number> LOOK_AT_PLAYER = new NpcOption<>("look-at-player", Double.class, Number.class, 0d, v -> v, Number::doubleValue, UnaryOperator.identity(), (npc, player) -> {}, null);
    /**
     * The size of the NPC.
     */
    public static final NpcOption<Double, Number> SCALE = new NpcOption<>("scale", Double.class, Number.class, 1d, v -> v, Number::doubleValue, UnaryOperator.identity(), NPC::respawn, Versions.V1_20_6);
    /**
     * Whether and how the NPC is shown.
     */
    public static final NpcOption<NpcVisibility, String> VISIBILITY = enumOption("visibility", NpcVisibility.class, NpcVisibility.VISIBLE);
    /**
     * The pose of the NPC.
     */
    public static final NpcOption<Pose, String> POSE = enumOption("pose", Pose.class, Pose.STANDING);
    /**
     * The colour the NPC glows in; null for no glow.
     */
    public static final NpcOption<ChatColor, String> GLOWING = enumOption("glowing", ChatColor.class, null);
    /**
     * The items the NPC wears and holds.
     */
    public static final NpcOption<Map<EquipmentSlot, ItemStack>, String> EQUIPMENT = new NpcOption<>("equipment", Map.class, String.class, Collections.emptyMap(),
            NpcOption::saveEquipment, NpcOption::loadEquipment, NpcOption::copyEquipment, NPC::sendEquipment, null);
    /**
     * The outer skin layers the NPC shows.
     */
    public static final NpcOption<SkinParts[], String> SKIN_PARTS = new NpcOption<>("skin-parts", SkinParts[].class, String.class, SkinParts.values(),
            v -> String.join(",", Arrays.stream(v).map(Enum::name).toList()),
            s -> s.isEmpty() ? new SkinParts[0] : Arrays.stream(s.split(",")).map(SkinParts::valueOf).toArray(SkinParts[]::new),
            SkinParts[]::clone, NPC::respawn, null);
    /**
     * The skin of the NPC; null keeps the skin of its own game profile.
     */
    public static final NpcOption<NpcSkin, String> SKIN = json("skin", NpcSkin.class, null, NPC::respawn);
    /**
     * The entity the NPC is shown as; the player type shows a player.
     */
    public static final NpcOption<WrappedEntitySnapshot, String> ENTITY = new NpcOption<>("entity", WrappedEntitySnapshot.class, String.class, new WrappedEntitySnapshot(EntityType.PLAYER),
            NpcOption::toBase64, NpcOption::fromBase64, UnaryOperator.identity(), NPC::respawn, null);
    /**
     * The goals of the NPC. The list is copied on write, so a save off the main thread writes the
     * goals as they were when it began.
     */
    public static final NpcOption<List<Goal>, String> GOALS = new NpcOption<>("goals", List.class, String.class, List.of(),
            v -> ObjectSaver.CLEAN_GSON.toJson(v, new TypeToken<List<Goal>>(){}.getType()),
            s -> ObjectSaver.CLEAN_GSON.fromJson(s, new TypeToken<CopyOnWriteArrayList<Goal>>(){}.getType()),
            v -> ObjectSaver.CLEAN_GSON.fromJson(ObjectSaver.CLEAN_GSON.toJson(v, new TypeToken<List<Goal>>(){}.getType()), new TypeToken<CopyOnWriteArrayList<Goal>>(){}.getType()),
            (npc, player) -> {}, null);
    /**
     * The combat values of the NPC.
     */
    public static final NpcOption<NpcCombatManager, String> COMBAT_MANAGER = new NpcOption<>("combat-manager", NpcCombatManager.class, String.class, null,
            v -> ObjectSaver.CLEAN_GSON.toJson(v), s -> ObjectSaver.CLEAN_GSON.fromJson(s, NpcCombatManager.class), NpcCombatManager::copy, (npc, player) -> {}, null);

    private final String path;
    private final Class<?> valueClass;
    private final Class<S> type;
    private final T defaultValue;
    private final Function<T, S> serializer;
    private final Function<S, T> deserializer;
    private final UnaryOperator<T> copier;
    private final BiConsumer<NPC, Player> update;
    private final Versions since;

    private NpcOption(@NotNull String path, @NotNull Class<?> valueClass, @NotNull Class<S> type, @Nullable T defaultValue, @NotNull Function<T, S> serializer,
                      @NotNull Function<S, T> deserializer, @NotNull UnaryOperator<T> copier, @NotNull BiConsumer<NPC, Player> update, @Nullable Versions since)
    {
        this.path = path;
        this.valueClass = valueClass;
        this.type = type;
        this.defaultValue = defaultValue;
        this.serializer = serializer;
        this.deserializer = deserializer;
        this.copier = copier;
        this.update = update;
        this.since = since;
        VALUES.add(this);
    }

    @NotNull
    private static NpcOption<Boolean, Boolean> bool(@NotNull String path, boolean defaultValue, @NotNull BiConsumer<NPC, Player> update)
    {
        return new NpcOption<>(path, Boolean.class, Boolean.class, defaultValue, v -> v, v -> v, UnaryOperator.identity(), update, null);
    }

    @NotNull
    private static <E extends Enum<E>> NpcOption<E, String> enumOption(@NotNull String path, @NotNull Class<E> clazz, @Nullable E defaultValue)
    {
        return new NpcOption<>(path, clazz, String.class, defaultValue, Enum::name, s -> Enum.valueOf(clazz, s.toUpperCase()), UnaryOperator.identity(), NPC::respawn, null);
    }

    @NotNull
    private static <V> NpcOption<V, String> json(@NotNull String path, @NotNull Class<V> clazz, @Nullable V defaultValue, @NotNull BiConsumer<NPC, Player> update)
    {
        return new NpcOption<>(path, clazz, String.class, defaultValue, v -> ObjectSaver.CLEAN_GSON.toJson(v), s -> ObjectSaver.CLEAN_GSON.fromJson(s, clazz),
                UnaryOperator.identity(), update, null);
    }

    /**
     * Gets all options, in the order they are declared.
     *
     * @return the options
     */
    @NotNull
    public static List<NpcOption<?, ?>> values()
    {
        return Collections.unmodifiableList(VALUES);
    }

    /**
     * Finds the option with the given path, ignoring case.
     *
     * @param path the path
     * @return the option, if there is one
     */
    @NotNull
    public static Optional<? extends NpcOption<?, ?>> getOption(@Nullable String path)
    {
        return VALUES.stream().filter(option -> option.path.equalsIgnoreCase(path)).findFirst();
    }

    /**
     * Gets the name of this option in files and commands.
     *
     * @return the path
     */
    @NotNull
    public String getPath()
    {
        return path;
    }

    /**
     * Gets the class of this option's values.
     *
     * @return the value class
     */
    @NotNull
    public Class<?> getValueClass()
    {
        return valueClass;
    }

    /**
     * Gets the type of the saved form, which Gson reads it as.
     *
     * @return the type of the saved form
     */
    @NotNull
    public Type getType()
    {
        return type;
    }

    /**
     * Gets a fresh copy of the default value.
     *
     * @return the default, may be null
     */
    public T getDefaultValue()
    {
        return defaultValue == null ? null : copier.apply(defaultValue);
    }

    /**
     * Turns a value into the form in which it is saved. The value is taken as an Object, so that
     * values read from an option map of unknown options can be passed as they are; it must be of
     * this option's value type.
     *
     * @param value the value
     * @return the saved form, null for a null value
     */
    public S serialize(@Nullable Object value)
    {
        return value == null ? null : serializer.apply(Var.unsafeCast(value));
    }

    /**
     * Turns a saved form back into a value. Numbers and strings read by Gson in another form are
     * accepted too.
     *
     * @param serialized the saved form
     * @return the value, null for a null form
     */
    public T deserialize(S serialized)
    {
        if(serialized == null)
            return null;
        Object form = serialized;
        // Gson reads numbers without a known type as doubles and may give back an already live
        // value, so the form is brought to the saved type first.
        if(type == String.class && !(form instanceof String))
            form = valueClass.isInstance(form) ? serializer.apply(Var.unsafeCast(form)) : String.valueOf(form);
        else if(type == Boolean.class && form instanceof String string)
            form = Boolean.parseBoolean(string);
        else if(type == Number.class && form instanceof String string)
            form = Double.parseDouble(string);
        return deserializer.apply(Var.unsafeCast(form));
    }

    /**
     * Gives a copy of a value that can be changed without changing the given one.
     *
     * @param value the value
     * @return the copy, null for null
     */
    public T copy(T value)
    {
        return value == null ? null : copier.apply(value);
    }

    /**
     * Sends a changed value of this option to one viewer of the NPC.
     *
     * @param npc    the NPC
     * @param player the viewer
     */
    public void update(@NotNull NPC npc, @NotNull Player player)
    {
        update.accept(npc, player);
    }

    /**
     * Tells whether the running server version supports this option.
     *
     * @return true if the option can be used
     */
    public boolean isCompatible()
    {
        return since == null || !Versions.isCurrentVersionSmallerThan(since);
    }

    /**
     * Gets the first version that supports this option.
     *
     * @return the version, or null when every version does
     */
    @Nullable
    public Versions since()
    {
        return since;
    }

    @Override
    public String toString()
    {
        return path;
    }

    @NotNull
    private static String saveEquipment(@NotNull Map<EquipmentSlot, ItemStack> equipment)
    {
        YamlConfiguration yaml = new YamlConfiguration();
        equipment.forEach((slot, item) -> yaml.set(slot.name(), item));
        return yaml.saveToString();
    }

    @NotNull
    private static Map<EquipmentSlot, ItemStack> loadEquipment(@NotNull String saved)
    {
        YamlConfiguration yaml = new YamlConfiguration();
        try
        {
            yaml.loadFromString(saved);
        }
        catch(InvalidConfigurationException e)
        {
            throw new IllegalArgumentException("Invalid equipment: " + e.getMessage(), e);
        }
        Map<EquipmentSlot, ItemStack> equipment = new HashMap<>();
        for(String key : yaml.getKeys(false))
            equipment.put(EquipmentSlot.valueOf(key), (ItemStack) yaml.get(key));
        return equipment;
    }

    @NotNull
    private static Map<EquipmentSlot, ItemStack> copyEquipment(@NotNull Map<EquipmentSlot, ItemStack> equipment)
    {
        Map<EquipmentSlot, ItemStack> copy = new HashMap<>();
        equipment.forEach((slot, item) -> copy.put(slot, item == null ? null : item.clone()));
        return copy;
    }

    @NotNull
    private static String toBase64(@NotNull Serializable value)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(value);
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @NotNull
    private static <V> V fromBase64(@NotNull String saved)
    {
        try(ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(saved))))
        {
            return Var.unsafeCast(in.readObject());
        }
        catch(IOException | ClassNotFoundException e)
        {
            throw new IllegalArgumentException("Invalid saved value: " + e.getMessage(), e);
        }
    }
}
