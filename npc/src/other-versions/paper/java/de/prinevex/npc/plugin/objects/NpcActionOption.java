/*
 * Implements the "npc" click-action option, whose parameter is a DummyOptionHolder: an NPC-like
 * holder that snapshots another NPC's global options and name so they can be edited in the NPC
 * GUI. Clicking the option's icon creates a holder from the clicked NPC if there is none, binds
 * the GUI data to it and opens the NPC GUI on it; markChange then writes the holder back as the
 * action instance's param. When the action fires, apply copies the holder's options onto the
 * event's NPC, either globally or under the holder's own ID, records that ID or clears it in the
 * player's persistent data, and refreshes how the NPC is shown. The holder is stored through both
 * Java serialization and a Gson adapter.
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

import de.prinevex.npc.api.ai.GoalSelector;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.manager.NpcCombatManager;
import de.prinevex.npc.api.manager.TeamManager;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcHolder;
import de.prinevex.npc.api.objects.NpcName;
import de.prinevex.npc.api.objects.NpcOption;
import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.plugin.gui.GUIUtils;
import de.prinevex.npc.plugin.gui.NpcGUI;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serial;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.json.JSONComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NpcActionOption extends AbstractPluginActionOption<NpcActionOption.DummyOptionHolder>
{
    private NpcActionOption()
    {
    }

    @NotNull
    static NpcClickActionImpl.PluginActionOptions<DummyOptionHolder> getNpcAction()
    {
        // Goes through the inherited getOption lookup, with the private constructor as the
        // factory.
        return getOption(NpcActionOption.class, NpcActionOption::new);
    }

    @Override
    String getName()
    {
        return "npc";
    }

    @Override
    Supplier<DummyOptionHolder> getDefaultValue()
    {
        // An unconfigured action has no holder. getIcon shows both flags as "no" for null, and
        // getClickAction builds a holder on the first click.
        return () -> null;
    }

    @Override
    NpcClickAction getAction(DummyOptionHolder option)
    {
        return event -> option.apply(event.getPlayer(), event.getNpc());
    }

    @Override
    ItemBuilder getIcon(DummyOptionHolder option, Player player)
    {
        // The two yes/no texts fill the "actions.npc.value" lore template in this order:
        // change-globally first, then reset-to-default.
        boolean changeGlobally = option != null && option.changeGlobally;
        boolean restToDefault = option != null && option.resetToDefault;

        return new ItemBuilder(Material.ANVIL).addLore(
                LocalizationManager.getAsList(player, "actions.npc.value",
                        changeGlobally ? LocalizationManager.get(player, "misc.yes") : LocalizationManager.get(player, "misc.no"),
                        restToDefault ? LocalizationManager.get(player, "misc.yes") : LocalizationManager.get(player, "misc.no")));
    }

    @Override
    DummyOptionHolder getClickAction(DummyOptionHolder option, NpcClickActionImpl.PluginActionOptions.PluginActionData data)
    {
        // The first click snapshots the NPC from the click data. setData binds that data so later
        // markChange calls can write the holder back to the action instance and mark the NPC
        // changed.
        if (option == null) option = new DummyOptionHolder(data.npc());
        data.event().getWhoClicked().openInventory(
                NpcGUI.getInventory(option.setData(data), (Player) data.event().getWhoClicked(), data.withTeleport()).build());
        GUIUtils.playSoundForPlayer(data.event(), Sound.BLOCK_ANVIL_USE, 1, 2);


        // Returns the same holder that the GUI was opened on, whether it was just created or
        // already existed.
        return option;
    }

    @Override
    @NotNull Class<DummyOptionHolder> getParamClass()
    {
        return DummyOptionHolder.class;
    }

    @JsonAdapter(DummyOptionHolder.GsonAdapter.class)
    public static class DummyOptionHolder extends NpcHolder implements Serializable
    {
        /**
         * Declares the stream form. Here "name" is a String holding the name component as JSON
         * rather than an NpcName, which is why writeObject and readObject convert it by hand.
         */
        private static final ObjectStreamField[] serialPersistentFields =
                {
                        new ObjectStreamField("ID", UUID.class),
                        new ObjectStreamField("uuid", UUID.class),
                        new ObjectStreamField("name", String.class),
                        new ObjectStreamField("resetToDefault", boolean.class),
                        new ObjectStreamField("changeGlobally", boolean.class)
                };

        /**
         * Random per holder and kept across serialization. When not changing globally, it is the
         * option layer that apply writes to and the value stored in the player's persistent data.
         */
        private final UUID ID;
        private UUID uuid;
        private final NpcName name;

        private boolean resetToDefault = false;
        private boolean changeGlobally = false;

        /**
         * Not serialized, so it is null after reading until setData is called again.
         */
        private transient NpcClickActionImpl.PluginActionOptions.PluginActionData data;

        public DummyOptionHolder(@NotNull NPC parent)
        {
            // Takes only the parent's global layer. Each non-null value is duplicated with its
            // option's copy, so editing the holder does not change the parent NPC.
            this.options.clear();
            Map<NpcOption<?, ?>, Object> copiedMap = new HashMap<>(parent.getGlobalOptions());
            copiedMap.replaceAll((key, value) -> value != null ? key.copy(Var.unsafeCast(value)) : null);
            this.options.put(NpcHolder.GLOBAL_UUID, copiedMap);

            this.uuid = parent.getUUID();
            this.ID = UUID.randomUUID();
            this.name = parent.getNpcName().copy();
        }

        private DummyOptionHolder(UUID ID, UUID uuid, NpcName name)
        {
            this.ID = ID;
            this.uuid = uuid;
            this.name = name;
        }

        @Override
        public @Nullable UUID getUUID()
        {
            // Fills a missing uuid lazily from the bound NPC, for example after a Gson read that
            // had no "uuid" key.
            if (this.uuid == null && data != null && data.npc() != null) this.uuid = data.npc().getUUID();
            return this.uuid;
        }

        @Override
        public @NotNull Component getName()
        {
            // Reads this class's own name copy. setName below writes the inherited name field,
            // which this method does not read.
            return name.getName() != null ? name.getName() : Component.empty();
        }

        @Override
        public void setName(@NotNull NpcName npcName)
        {
            super.name = npcName;
        }

        @Override
        public void save() throws IOException
        {
        }

        @Override
        protected @Nullable GoalSelector getGoalSelector()
        {
            return null;
        }

        public @NotNull NpcClickActionImpl.PluginActionOptions.PluginActionData getData()
        {
            return data;
        }

        public @NotNull DummyOptionHolder setData(@NotNull NpcClickActionImpl.PluginActionOptions.PluginActionData data)
        {
            if (data.npc() != null) this.uuid = data.npc().getUUID();

            this.data = data;
            return this;
        }

        public boolean isResetToDefault()
        {
            return resetToDefault;
        }

        public void setResetToDefault(boolean resetToDefault)
        {
            this.resetToDefault = resetToDefault;
        }

        public boolean isChangeGlobally()
        {
            return changeGlobally;
        }

        public void setChangeGlobally(boolean changeGlobally)
        {
            this.changeGlobally = changeGlobally;
        }

        @Override
        public void markChange()
        {
            // With bound data, the holder becomes the param of the edited action instance and the
            // NPC it was opened from is marked changed. A holder without data only runs the
            // inherited markChange.
            if (data != null)
            {
                data.actionInstance().param = Var.unsafeCast(this);
                data.npc().markChange();
            }

            super.markChange();
        }

        private void apply(@NotNull Player player, @NotNull NPC npc)
        {
            // With reset-to-default set, no options are applied. Only the player key is removed
            // and the view refreshed.
            this.uuid = npc.getUUID();

            if (!isResetToDefault())
            {
                // The combat-manager option is fetched by its static field name on NpcOption
                // through reflection.
                NpcOption<NpcCombatManager, ?> combatManagerOption = Reflections.getStaticField(NpcOption.class, "COMBAT_MANAGER");

                // Works on a copy, so removing the combat manager below does not strip it from the
                // holder itself.
                Map<NpcOption<?, ?>, Object> globalOpts = new HashMap<>(options.getOrDefault(NpcHolder.GLOBAL_UUID, Map.of()));

                // The combat manager is taken out of the bulk apply and set on its own afterwards,
                // so that the NPC's current death action can be carried over.
                NpcCombatManager value = (NpcCombatManager) globalOpts.remove(combatManagerOption);
                // Example: changeGlobally false writes the options under this holder's ID, a
                // separate layer, while true overwrites the NPC's global layer.
                UUID targetUuid = changeGlobally ? NpcHolder.GLOBAL_UUID : this.ID;

                npc.applyOptions(globalOpts, targetUuid);

                if (value != null)
                {
                    NpcCombatManager currentManager = npc.getCombatManager();
                    NpcClickAction existingDeathAction = currentManager != null ? currentManager.getDeathAction() : null;

                    // The stored manager is copied before use, so the NPC never shares the
                    // holder's instance. The existing death action, if any, replaces the copy's.
                    NpcCombatManager copiedManager = value.copy();

                    if (existingDeathAction != null)
                        copiedManager.setDeathAction(existingDeathAction);

                    npc.setOption(combatManagerOption, copiedManager);
                }

                try
                {
                    // Save failures are swallowed, so the player key and the view update below
                    // still run.
                    npc.save();
                    super.save();
                }
                catch (IOException ignored)
                {
                }
            }

            // Example: reset false and global false stores the ID string under the player's key.
            // If either flag is true the key is removed, so no per-holder layer stays tied to the
            // player.
            if (isResetToDefault() || isChangeGlobally())
                player.getPersistentDataContainer().remove(getKey(player));
            else
                player.getPersistentDataContainer().set(getKey(player), PersistentDataType.STRING, this.ID.toString());

            // Global changes reload the NPC. Otherwise only this player's view is rebuilt: hide,
            // clear the team entry for the game-profile name, then show again.
            if (changeGlobally)
                npc.reload();
            else
            {
                npc.hideNpcFromPlayer(player);
                TeamManager.clear(npc.getGameProfileName());
                npc.showNPCToPlayer(player);
            }
        }

        @Serial
        private void writeObject(ObjectOutputStream out) throws IOException
        {
            // Writes the declared fields first, with a null name component written as null. Then
            // it writes a path-to-serialized-value map of the global layer, where the last entry
            // wins on duplicate paths, and then the inherited name. readObject must read them in
            // the same order. A global entry must exist, since its entrySet is used directly.
            ObjectOutputStream.PutField fields = out.putFields();
            fields.put("ID", this.ID);
            fields.put("uuid", this.uuid);
            fields.put("name", this.name.getName() != null
                    ? JSONComponentSerializer.json().serialize(this.name.getName())
                    : null);
            fields.put("resetToDefault", this.resetToDefault);
            fields.put("changeGlobally", this.changeGlobally);
            out.writeFields();

            out.writeObject(this.options.get(NpcHolder.GLOBAL_UUID).entrySet().stream()
                                    .collect(Collectors.toMap(
                                            entry -> entry.getKey().getPath(),
                                            entry -> entry.getKey().serialize(Var.unsafeCast(entry.getValue())),
                                            (a, b) -> b,
                                            HashMap::new
                                    ))
                           );

            out.writeObject(super.name);
        }

        @Serial
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            // ID and name are final, so they are set through reflection. Any reflection or cast
            // failure is rethrown as an IOException, and a null name string becomes
            // NpcName.empty().
            ObjectInputStream.GetField fields = in.readFields();

            try
            {
                java.lang.reflect.Field idF = DummyOptionHolder.class.getDeclaredField("ID");
                idF.setAccessible(true);
                idF.set(this, fields.get("ID", null));

                java.lang.reflect.Field nameF = DummyOptionHolder.class.getDeclaredField("name");
                nameF.setAccessible(true);
                String legacyComponent = (String) fields.get("name", null);
                if (legacyComponent != null)
                    nameF.set(this,  NpcName.of(JSONComponentSerializer.json().deserialize(legacyComponent)));
                else
                    nameF.set(this, NpcName.empty());
            }
            catch (Exception e)
            {
                throw new IOException("Failed to align type variables reflectively against backward streams.", e);
            }

            // Fields missing from the stream fall back to null or false.
            this.uuid = (UUID) fields.get("uuid", null);
            this.resetToDefault = fields.get("resetToDefault", false);
            this.changeGlobally = fields.get("changeGlobally", false);

            try
            {
                // Paths without a matching option are dropped. A failure reading the trailing
                // objects is swallowed, which leaves an empty global entry and the inherited name
                // unread.
                this.options.clear();
                // Keys are option paths mapped back through NpcOption.getOption, and each value is
                // deserialized by its option.
                Map<String, Serializable> serializableMap = (Map<String, Serializable>) in.readObject();
                this.options.put(NpcHolder.GLOBAL_UUID, serializableMap.entrySet().stream()
                                                                .map(entry -> NpcOption.getOption(entry.getKey()).map(opt -> Map.entry(opt, opt.deserialize(Var.unsafeCast(entry.getValue())))))
                                                                .flatMap(Optional::stream)
                                                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> b, HashMap::new))
                                       );

                super.name = (NpcName) in.readObject();
            } catch (IOException | ClassNotFoundException ignored)
            {
                this.options.putIfAbsent(NpcHolder.GLOBAL_UUID, new HashMap<>());
            }
        }

        public static final class GsonAdapter implements JsonSerializer<DummyOptionHolder>, JsonDeserializer<DummyOptionHolder>
        {
            @Override
            public JsonElement serialize(DummyOptionHolder src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context)
            {
                // The JSON form stores "id" but no "uuid". Options are written only when a global
                // layer exists, and any "goals" path is skipped regardless of case.
                JsonObject obj = new JsonObject();

                obj.addProperty("id", src.ID.toString());

                if (src.name != null)
                    obj.add("name", context.serialize(src.name));

                obj.addProperty("resetToDefault", src.resetToDefault);
                obj.addProperty("changeGlobally", src.changeGlobally);

                if (src.options != null && src.options.containsKey(NpcHolder.GLOBAL_UUID))
                {
                    Map<String, Object> serializedOptions = new HashMap<>();
                    src.options.get(NpcHolder.GLOBAL_UUID).forEach((BiConsumer<NpcOption, Object>) (option, value) ->
                    {
                        if (option.getPath().equalsIgnoreCase("goals")) return;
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

                // A missing "id" gives a fresh random ID. "uuid" is read only when present and not
                // null, otherwise it stays null until getUUID or setData fills it.
                UUID ID = obj.has("id") ? UUID.fromString(obj.get("id").getAsString()) : UUID.randomUUID();

                UUID legacyUuid = null;
                if (obj.has("uuid") && !obj.get("uuid").isJsonNull())
                    legacyUuid = UUID.fromString(obj.get("uuid").getAsString());

                NpcName name = null;
                if (obj.has("name") && !obj.get("name").isJsonNull())
                    name = context.deserialize(obj.get("name"), NpcName.class);

                boolean resetToDefault = obj.has("resetToDefault") && obj.get("resetToDefault").getAsBoolean();
                boolean changeGlobally = obj.has("changeGlobally") && obj.get("changeGlobally").getAsBoolean();

                // Uses the private constructor, so the options map is replaced only when an
                // "options" object is present.
                DummyOptionHolder holder = new DummyOptionHolder(ID, legacyUuid, name);
                holder.resetToDefault = resetToDefault;
                holder.changeGlobally = changeGlobally;

                if (obj.has("options") && !obj.get("options").isJsonNull() && obj.get("options").isJsonObject())
                {
                    JsonObject optionsObj = obj.getAsJsonObject("options");
                    Map<NpcOption<?, ?>, Object> convertedOptions = new HashMap<>();

                    for (Map.Entry<String, JsonElement> entry : optionsObj.entrySet())
                    {
                        // Mirrors serialize: a "goals" entry is ignored on read as well.
                        if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("goals")) continue;

                        Optional<? extends NpcOption<?, ?>> optionalOpt = NpcOption.getOption(entry.getKey());
                        if (optionalOpt.isPresent())
                        {
                            NpcOption<?, ?> opt = optionalOpt.get();
                            // Falls back to Object when the option declares no type, which leaves
                            // Gson to pick a generic JSON representation.
                            Type targetType = opt.getType() != null ? opt.getType() : Object.class;

                            Object rawValue = context.deserialize(entry.getValue(), targetType);

                            Object deserializedValue = ((NpcOption) opt).deserialize(Var.unsafeCast(rawValue));

                            // Fallback order: the option's deserialized value, else the raw Gson
                            // value, else the option's default. If all three are null, the path is
                            // left out.
                            if (deserializedValue != null)
                                convertedOptions.put(opt, deserializedValue);
                            else if (rawValue != null)
                                convertedOptions.put(opt, rawValue);
                            else if (opt.getDefaultValue() != null)
                                convertedOptions.put(opt, opt.getDefaultValue());
                        }
                    }

                    holder.options.clear();
                    holder.options.put(NpcHolder.GLOBAL_UUID, convertedOptions);
                }

                return holder;
            }
        }
    }
}
