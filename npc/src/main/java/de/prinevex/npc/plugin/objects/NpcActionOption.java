/*
 * Registers the "npc" click action, whose parameter is a DummyOptionHolder: a detached copy of an
 * NPC's global options plus two flags, edited in NpcGUI and replayed when the NPC is clicked.
 * Clicking the action's icon in the editor builds the holder from the NPC on first use, binds the
 * current PluginActionData to it and opens NpcGUI on it; while bound, each markChange writes the
 * holder back as the action's parameter. When a player triggers the action, apply pushes the
 * holder's options onto the NPC, either globally or under the holder's own ID, records the choice
 * in that player's persistent data and refreshes the NPC. The holder persists through Java
 * serialization and through a Gson adapter, and both store options by path and drop paths
 * NpcOption cannot resolve.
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
import com.google.gson.reflect.TypeToken;

import de.prinevex.npc.api.ai.GoalSelector;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcHolder;
import de.prinevex.npc.api.objects.NpcName;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedPlayerTeam;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.gui.NpcGUI;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type NpcActionOption is an implementation of {@link AbstractPluginActionOption} for configuring
 * an action applied directly on an NPC.
 */
public final class NpcActionOption extends AbstractPluginActionOption<NpcActionOption.DummyOptionHolder>
{
    /**
     * Private, so instances come only from the constructor reference handed to getOption below.
     */
    private NpcActionOption(){}

    @NotNull
    static NpcClickActionImpl.PluginActionOptions<DummyOptionHolder> getNpcAction()
    {
        return getOption(NpcActionOption.class, NpcActionOption::new);
    }

    @Override
    String getName(){ return "npc"; }

    @Override
    DummyOptionHolder getDefaultValue(){ return null; }

    @Override
    NpcClickAction getAction(DummyOptionHolder option)
    {
        // Delegates to the holder stored as this action's parameter; the event's player and NPC
        // become the targets of apply.
        return e -> option.apply(e.getPlayer(), e.getNpc());
    }

    @Override
    ItemBuilder getIcon(DummyOptionHolder option, Player player)
    {
        // A null holder shows both values as no; the first lore placeholder receives
        // changeGlobally and the second resetToDefault.
        boolean changeGlobally = option != null && option.changeGlobally;
        boolean resetToDefault = option != null && option.resetToDefault;
        return new ItemBuilder(Material.ANVIL)
                .addLore(LocalizationManager.get(player, "actions.npc.value",
                        changeGlobally ? LocalizationManager.get(player, "misc.yes") : LocalizationManager.get(player, "misc.no"),
                        resetToDefault ? LocalizationManager.get(player, "misc.yes") : LocalizationManager.get(player, "misc.no")));
    }

    @Override
    DummyOptionHolder getClickAction(DummyOptionHolder option, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        // First edit: start from a snapshot of the clicked NPC's current global options.
        if (option == null)
            option = new DummyOptionHolder(data.npc());

        // setData binds the holder to this editor session, so later markChange calls made while
        // editing in NpcGUI write it back to data.actionInstance().param; the same instance is
        // then returned.
        data.event().getWhoClicked().openInventory(NpcGUI.getInventory(option.setData(data), (Player) data.event().getWhoClicked(), data.withTeleport()).build());
        GUIUtils.playSoundForPlayer(data.event(), Sound.BLOCK_ANVIL_USE, 1, 2);
        return option;
    }

    @Override
    @NotNull Class<DummyOptionHolder> getParamClass(){ return DummyOptionHolder.class; }

    /**
     * The type DummyOptionHolder represents a temporary, serializable wrapper around an NPC that is
     * applied dynamically during an action execution.
     */
    @JsonAdapter(DummyOptionHolder.GsonAdapter.class)
    public static class DummyOptionHolder extends NpcHolder implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Stream layout for writeObject and readObject: name travels as a SerializedComponent
         * rather than an NpcName, and the options map and super.name follow these fields as two
         * extra objects.
         */
        private static final ObjectStreamField[] serialPersistentFields = {
                new ObjectStreamField("ID", UUID.class),
                new ObjectStreamField("uuid", UUID.class),
                new ObjectStreamField("name", WrappedComponent.SerializedComponent.class),
                new ObjectStreamField("resetToDefault", boolean.class),
                new ObjectStreamField("changeGlobally", boolean.class)
        };

        /**
         * Key under which non-global options are applied to the NPC in apply, and the value
         * written into the clicking player's persistent data, linking that player to this option
         * set.
         */
        private final UUID ID;
        /**
         * UUID of the targeted NPC; refreshed from the bound data in setData and getUUID, and from
         * the clicked NPC in apply.
         */
        private UUID uuid;
        private NpcName name;
        private boolean resetToDefault = false;
        private boolean changeGlobally = false;
        /**
         * Editor context; transient, so it is null after either deserialization path until setData
         * runs, and until then markChange only sets the superclass flag.
         */
        private transient NpcClickActionImpl.PluginActionOptions.PluginActionData data;

        /**
         * Instantiates a new DummyOptionHolder.
         *
         * @param parent the parent NPC to copy data from
         */
        public DummyOptionHolder(@NotNull NPC parent)
        {
            // Replaces whatever the superclass put in options with a single GLOBAL_UUID entry
            // holding a new HashMap of the parent's global options, so edits made on the holder
            // land in that map and not in the map returned by getGlobalOptions.
            options.clear();
            options.put(GLOBAL_UUID, new HashMap<>(parent.getGlobalOptions()));
            // A fresh random ID per holder, so two actions built from the same NPC keep separate
            // option sets and player entries.
            this.ID = UUID.randomUUID();
            this.uuid = parent.getUUID();
            this.name = parent.getNpcName().copy();
            // Both name fields must point at one NpcName: getName reads this.name while
            // writeObject writes super.name.
            super.name = this.name;
        }

        /**
         * Used only by the Gson adapter. The options map is left as the superclass initialised it
         * unless the JSON has options. A holder read back counts as changed, so the first click
         * pushes its options to the NPC again.
         */
        private DummyOptionHolder(UUID ID, UUID uuid, NpcName name)
        {
            this.ID = ID;
            this.uuid = uuid;
            this.name = name;
            super.name = name;
            super.markChange();
        }

        @Override
        @Nullable
        public UUID getUUID()
        {
            // Lazily fills uuid from the bound NPC when neither construction nor deserialization
            // supplied one, for example a Gson holder whose JSON had no uuid property.
            if(uuid == null && data != null && data.npc() != null)
                uuid = data.npc().getUUID();

            return uuid;
        }

        @Override
        @NotNull
        public WrappedComponent getName(){ return name.getName() != null ? name.getName() : WrappedComponent.create(null); }

        @Override
        public void setName(@NotNull NpcName npcName){super.name = npcName; this.name = npcName;}

        @Override
        protected @Nullable GoalSelector getGoalSelector()
        {
            // The holder carries no goal selector; in the same way the Gson adapter leaves out the
            // goals option.
            return null;
        }

        @NotNull
        public NpcClickActionImpl.PluginActionOptions.PluginActionData getData(){ return data; }

        @NotNull
        public DummyOptionHolder setData(@NotNull NpcClickActionImpl.PluginActionOptions.PluginActionData data)
        {
            this.data = data;
            // A non-null NPC in the data also retargets uuid to that NPC.
            if(data.npc() != null)
                this.uuid = data.npc().getUUID();
            return this;
        }

        /**
         * Checks if the reset-to-default flag is set.
         *
         * @return true if reset is requested
         */
        public boolean isResetToDefault(){ return resetToDefault; }

        /**
         * Sets the reset-to-default flag.
         *
         * @param resetToDefault the value
         */
        public void setResetToDefault(boolean resetToDefault){ this.resetToDefault = resetToDefault; }

        /**
         * Checks if changes should be applied globally.
         *
         * @return true if changeGlobally is active
         */
        public boolean isChangeGlobally(){ return changeGlobally; }

        /**
         * Sets whether changes should be applied globally.
         *
         * @param changeGlobally the value
         */
        public void setChangeGlobally(boolean changeGlobally){ this.changeGlobally = changeGlobally; }

        @Override
        public void markChange()
        {
            // Only while bound to an editor session: stores this holder as the action's parameter
            // and flags the owning NPC as changed; the holder's own change flag is set in every
            // case.
            if (data != null)
            {
                data.actionInstance().param = Var.unsafeCast(this);
                data.npc().markChange();
            }
            super.markChange();
        }

        /**
         * Overridden as a no-op; apply bypasses it by calling super.save() right after npc.save().
         */
        @Override
        public void save() throws IOException{}

        private void apply(@NotNull Player player, @NotNull NPC npc)
        {
            // Retargets to whatever NPC the event carries before anything is applied.
            this.uuid = npc.getUUID();
            // Options are pushed only when the holder has unsaved changes and no reset is
            // requested; with changeGlobally they go to the NPC under GLOBAL_UUID, otherwise under
            // this holder's ID.
            if (hasUnsavedChanges() && !isResetToDefault())
            {
                npc.applyOptions(options.get(GLOBAL_UUID), changeGlobally ? GLOBAL_UUID : ID);
                // An IOException from either save is ignored, and the player-data and refresh
                // steps below still run.
                try
                {
                    npc.save();
                    super.save();
                }
                catch (IOException ignored){}
            }

            // Reset or global mode removes the player's entry under getKey(player); otherwise that
            // entry is set to this holder's ID as a string, matching the ID the options were
            // applied under above.
            if (isResetToDefault() || isChangeGlobally())
                player.getPersistentDataContainer().remove(getKey(player));
            else
                player.getPersistentDataContainer().set(getKey(player), PersistentDataType.STRING, ID.toString());

            // Global changes call npc.reload(); otherwise only the clicking player gets a refresh
            // by hiding and re-showing the NPC, with the team named after the NPC's server player
            // cleared in between.
            if (changeGlobally)
                npc.reload();
            else
            {
                npc.hideNpcFromPlayer(player);
                WrappedPlayerTeam.clear(npc.getServerPlayer().getName());
                npc.showNPCToPlayer(player);
            }
        }

        private void writeObject(ObjectOutputStream out) throws IOException
        {
            // Writes the declared stream fields first, then two extra objects that readObject
            // reads back in the same order: a HashMap from option path to serialized value, and
            // super.name.
            ObjectOutputStream.PutField fields = out.putFields();
            fields.put("ID", ID);
            fields.put("uuid", uuid);
            // Null when the NpcName holds no component.
            fields.put("name", name.getName() != null ? name.getName().serialize() : null);
            fields.put("resetToDefault", resetToDefault);
            fields.put("changeGlobally", changeGlobally);
            out.writeFields();

            // Keys are option paths rather than NpcOption objects, and values go through each
            // option's serialize; if two options share a path the later one wins.
            out.writeObject(options.get(GLOBAL_UUID).entrySet().stream()
                    .collect(Collectors.toMap(
                            entry -> entry.getKey().getPath(),
                            entry -> entry.getKey().serialize(entry.getValue()),
                            (a, b) -> b,
                            HashMap::new
                    )));
            out.writeObject(super.name);
        }

        /**
         * ID is final, so ID and name are set reflectively. A stream without a name gives
         * NpcName.empty(). Any reflection failure becomes an IOException.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            ObjectInputStream.GetField fields = in.readFields();
            try
            {
                Field idField = DummyOptionHolder.class.getDeclaredField("ID");
                idField.setAccessible(true);
                idField.set(this, (UUID) fields.get("ID", null));

                Field nameField = DummyOptionHolder.class.getDeclaredField("name");
                nameField.setAccessible(true);

                // The name stream field holds the SerializedComponent written by writeObject.
                WrappedComponent.SerializedComponent legacyComponent = (WrappedComponent.SerializedComponent) fields.get("name", null);
                if (legacyComponent != null)
                    nameField.set(this, NpcName.of(legacyComponent.deserialize()));
                else
                    nameField.set(this, NpcName.empty());

            }
            catch (Exception e)
            {
                throw new IOException("Failed to align type variables reflectively against backward streams.", e);
            }

            // Fields absent from the stream fall back to null and false through the defaults
            // passed to GetField.get.
            this.uuid = (UUID) fields.get("uuid", null);
            this.resetToDefault = fields.get("resetToDefault", false);
            this.changeGlobally = fields.get("changeGlobally", false);

            try
            {
                // Unknown option paths are dropped. If reading the trailing objects fails, options
                // hold an empty global entry and super.name stays unset, and no exception reaches
                // the caller.
                this.options.clear();
                // Unchecked cast to the path-to-value map written by writeObject; each path is
                // resolved with NpcOption.getOption and its value deserialized, and for duplicate
                // options the later entry wins.
                Map<String, Serializable> serializableMap = (Map<String, Serializable>) in.readObject();
                this.options.put(GLOBAL_UUID,
                        serializableMap.entrySet().stream()
                                .map(entry -> NpcOption.getOption(entry.getKey())
                                        .map(opt -> Map.entry(opt, opt.deserialize(Var.unsafeCast(entry.getValue())))))
                                .flatMap(Optional::stream)
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> b, HashMap::new)));

                super.name = (NpcName) in.readObject();
            }
            catch (IOException | ClassNotFoundException ignored)
            {
                // If the options were already stored and only reading super.name failed,
                // putIfAbsent keeps those options instead of emptying them.
                this.options.putIfAbsent(GLOBAL_UUID, new HashMap<>());
            }
        }

        /**
         * The Gson type adapter mapping the wrapper details to and from JSON.
         */
        public static final class GsonAdapter implements JsonSerializer<DummyOptionHolder>, JsonDeserializer<DummyOptionHolder>
        {
            @Override
            public JsonElement serialize(DummyOptionHolder src, Type typeOfSrc, JsonSerializationContext context)
            {
                JsonObject obj = new JsonObject();
                // The JSON form writes no uuid; the NPC UUID is recovered later through setData,
                // apply or getUUID.
                obj.addProperty("id", src.ID.toString());
                if (src.name != null)
                    obj.add("name", context.serialize(src.name));

                obj.addProperty("resetToDefault", src.resetToDefault);
                obj.addProperty("changeGlobally", src.changeGlobally);

                if (src.options != null && src.options.containsKey(GLOBAL_UUID))
                {
                    Map<String, Object> serializedOptions = new HashMap<>();
                    src.options.get(GLOBAL_UUID).forEach((option, value) -> {
                        // The goals option is left out by path, compared case-insensitively;
                        // deserialize skips it the same way.
                        if (option.getPath().equalsIgnoreCase("goals"))
                            return;

                        serializedOptions.put(option.getPath(), option.serialize(Var.unsafeCast(value)));
                    });
                    obj.add("options", context.serialize(serializedOptions));
                }

                return obj;
            }

            @Override
            public DummyOptionHolder deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
            {
                JsonObject obj = json.getAsJsonObject();

                // A missing id yields a new random ID, so the holder will not match any ID stored
                // earlier in players' persistent data.
                UUID ID = obj.has("id") ? UUID.fromString(obj.get("id").getAsString()) : UUID.randomUUID();

                UUID legacyUuid = null;
                // Read only when present and non-null; serialize in this adapter never writes it.
                if (obj.has("uuid") && !obj.get("uuid").isJsonNull())
                    legacyUuid = UUID.fromString(obj.get("uuid").getAsString());

                NpcName name = null;
                if (obj.has("name") && !obj.get("name").isJsonNull())
                    name = context.deserialize(obj.get("name"), NpcName.class);

                // Absent flags default to false.
                boolean resetToDefault = obj.has("resetToDefault") && obj.get("resetToDefault").getAsBoolean();
                boolean changeGlobally = obj.has("changeGlobally") && obj.get("changeGlobally").getAsBoolean();

                DummyOptionHolder holder = new DummyOptionHolder(ID, legacyUuid, name);
                holder.resetToDefault = resetToDefault;
                holder.changeGlobally = changeGlobally;

                if (obj.has("options") && !obj.get("options").isJsonNull())
                {
                    // Gson parses into a generic Map<String, Object>, so each option's deserialize
                    // receives Gson's generic form, such as Double for numbers and maps for nested
                    // objects.
                    Map<String, Object> serializableMap = context.deserialize(obj.get("options"), new TypeToken<Map<String, Object>>(){}.getType());
                    if (serializableMap != null)
                    {
                        Map<NpcOption<?, ?>, Object> convertedOptions = new HashMap<>();
                        for (Map.Entry<String, Object> entry : serializableMap.entrySet())
                        {
                            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("goals"))
                                continue;

                            Optional<? extends NpcOption<?, ?>> optionalOpt = NpcOption.getOption(entry.getKey());
                            if (optionalOpt.isPresent())
                            {
                                NpcOption<?, ?> opt = optionalOpt.get();
                                Object deserializedValue = opt.deserialize(Var.unsafeCast(entry.getValue()));
                                // A value that deserializes to null is replaced by the option's
                                // default when that is non-null, otherwise the option is omitted;
                                // paths getOption cannot resolve are dropped.
                                if (deserializedValue != null)
                                    convertedOptions.put(opt, deserializedValue);
                                else if (opt.getDefaultValue() != null)
                                    convertedOptions.put(opt, opt.getDefaultValue());
                            }
                        }
                        holder.options.clear();
                        holder.options.put(GLOBAL_UUID, convertedOptions);
                    }
                }

                return holder;
            }
        }

    }
}
