package de.prinevex.npc.api.objects;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.common.collect.Multimaps;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.ai.GoalSelector;
import de.prinevex.npc.api.enums.NpcVisibility;
import de.prinevex.npc.api.enums.SkinParts;
import de.prinevex.npc.api.events.NpcPostShowEvent;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.manager.NpcManager;
import de.prinevex.npc.api.pathfinding.Path;
import de.prinevex.npc.api.pathfinding.movement.NavCapabilities;
import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.serialize.ObjectSaver;
import de.prinevex.npc.api.wrapper.enums.ChatFormat;
import de.prinevex.npc.api.wrapper.enums.Pose;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedEntity;
import de.prinevex.npc.api.wrapper.objects.WrappedEntitySnapshot;
import de.prinevex.npc.api.wrapper.objects.WrappedPlayerTeam;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;
import de.prinevex.npc.api.wrapper.objects.WrappedTextDisplay;
import de.prinevex.npc.api.wrapper.packets.AnimatePacket;
import de.prinevex.npc.api.wrapper.packets.PlayerInfoPacket;
import de.prinevex.npc.api.wrapper.packets.RemoveEntitiesPacket;
import de.prinevex.npc.api.wrapper.packets.RotateHeadPacket;
import de.prinevex.npc.api.wrapper.packets.SetEntityDataPacket;
import de.prinevex.npc.api.wrapper.packets.SetEquipmentPacket;
import de.prinevex.npc.api.wrapper.packets.SetPassengersPacket;
import de.prinevex.npc.api.wrapper.packets.TeleportEntityPacket;
import de.prinevex.npc.api.wrapper.packets.UpdateAttributesPacket;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An NPC: a fake player (or another entity) that exists only in packets sent to its viewers.
 * Each viewer gets the NPC built from the options that viewer sees. NPCs are saved as JSON files
 * under {@code <data folder>/NPC/<uuid>.json}.
 */
public class NPC extends NpcHolder
{
    /**
     * The entity the viewers see: the server player, or the entity of the {@link NpcOption#ENTITY}
     * option.
     */
    public WrappedEntity<?> entity;

    private final UUID uuid;
    private final Instant createdAt;
    private Location location;
    private boolean enabled = true;
    private boolean editable = false;
    private boolean saved = false;
    private Set<String> tags;
    private final Map<String, Serializable> customData = new HashMap<>();
    private NpcClickAction clickEvent;

    private final WrappedServerPlayer serverPlayer;
    private final GoalSelector goalSelector = new GoalSelector(this);
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    /** The IDs of the entities sent to each viewer, so they can be removed again. */
    private final Map<UUID, int[]> shownIds = new ConcurrentHashMap<>();
    /** The name and skin each viewer was sent, to tell when placeholders give something new. */
    private final Map<UUID, String> shownState = new ConcurrentHashMap<>();
    private final List<Walk> walks = new ArrayList<>();
    private WrappedEntitySnapshot shownSnapshot;

    /**
     * Creates an NPC without a name at the given location.
     *
     * @param location the location
     */
    public NPC(@NotNull Location location)
    {
        this(location, NpcName.empty());
    }

    /**
     * Creates an NPC at the given location.
     *
     * @param location the location
     * @param name     the name
     */
    public NPC(@NotNull Location location, @NotNull NpcName name)
    {
        this(UUID.randomUUID(), Instant.now(), location, name);
    }

    private NPC(@NotNull UUID uuid, @NotNull Instant createdAt, @NotNull Location location, @NotNull NpcName name)
    {
        this.uuid = uuid;
        this.createdAt = createdAt;
        this.location = location.clone();
        this.name = name;
        this.serverPlayer = createBody(null);
        this.entity = serverPlayer;
    }

    @Override
    @NotNull
    public UUID getUUID()
    {
        return uuid;
    }

    @Override
    @NotNull
    public GoalSelector getGoalSelector()
    {
        return goalSelector;
    }

    /**
     * Gets when the NPC was created.
     *
     * @return the creation time
     */
    @NotNull
    public Instant getCreatedAt()
    {
        return createdAt;
    }

    /**
     * Gets the NPC's name object.
     *
     * @return the name
     */
    @NotNull
    public NpcName getNpcName()
    {
        return name;
    }

    /**
     * Gets the name as one viewer sees it, with placeholders filled in.
     *
     * @param player the viewer
     * @return the name
     */
    @NotNull
    public WrappedComponent getName(@Nullable Player player)
    {
        WrappedComponent component = name.getName(player);
        return component != null ? component : WrappedComponent.create(null);
    }

    @Override
    public void setName(@NotNull NpcName name)
    {
        super.setName(name);
        if(NpcApi.config != null && NpcApi.config.autoUpdate())
            updateNameForAll();
    }

    @Override
    public <T> void setOption(@NotNull NpcOption<T, ?> option, @Nullable T value)
    {
        super.setOption(option, value);
        // With auto-update on, each viewer gets the change at once; otherwise it shows after a
        // reload. Players who had the NPC hidden are no viewers, so visibility goes to everyone.
        if(NpcApi.config != null && NpcApi.config.autoUpdate())
            (option == NpcOption.VISIBILITY ? List.<Player>copyOf(Bukkit.getOnlinePlayers()) : onlineViewers()).forEach(player -> option.update(this, player));
    }

    /**
     * Gets the global option set.
     *
     * @return the options every viewer sees
     */
    @NotNull
    public Map<NpcOption<?, ?>, Object> getGlobalOptions()
    {
        return options.computeIfAbsent(GLOBAL_UUID, id -> new HashMap<>());
    }

    /**
     * Adds the given values to an option set: the global one for {@link #GLOBAL_UUID}, else the
     * set of that ID, which players see whose persistent data points at it. Like
     * {@link #setOption(NpcOption, Object)}, it waits for a running save.
     *
     * @param values   the option values
     * @param targetId the ID of the option set
     */
    public synchronized void applyOptions(@NotNull Map<NpcOption<?, ?>, Object> values, @NotNull UUID targetId)
    {
        Map<NpcOption<?, ?>, Object> set = options.computeIfAbsent(targetId, id -> new HashMap<>());
        values.forEach((option, value) -> set.put(option, option.copy(Var.unsafeCast(value))));
        markChange();
    }

    /**
     * Gets the server player the NPC is built from.
     *
     * @return the server player
     */
    @NotNull
    public WrappedServerPlayer getServerPlayer()
    {
        return serverPlayer;
    }

    /**
     * Gets the movement abilities of the entity the NPC is shown as.
     *
     * @return the capabilities
     */
    @Nullable
    public NavCapabilities getNavCapabilities()
    {
        WrappedEntitySnapshot snapshot = getOption(NpcOption.ENTITY);
        return NavCapabilities.of(snapshot == null ? EntityType.PLAYER : snapshot.getType());
    }

    /**
     * Gets the height of the NPC's eyes above its feet.
     *
     * @param player the viewer whose options count, null for the global ones
     * @return the eye height
     */
    public double getEyeHeight(@Nullable Player player)
    {
        double scale = getOption(NpcOption.SCALE, player);
        if(entity instanceof WrappedServerPlayer)
            return 1.62 * scale;
        return entity.getBoundingBox().getYSize() * 0.85;
    }

    /**
     * Gets a copy of the NPC's location.
     *
     * @return the location
     */
    @NotNull
    public Location getLocation()
    {
        return location.clone();
    }

    /**
     * Stores a new location without sending it to the viewers, as the look-at goal does for the
     * rotation.
     *
     * @param location the location
     */
    public void setLocation(@NotNull Location location)
    {
        this.location = location.clone();
    }

    /**
     * Moves or turns the NPC for good: the location is stored and sent to every viewer.
     *
     * @param location the new location
     */
    public void changeRealLocation(@NotNull Location location)
    {
        setLocation(location);
        entity.moveTo(this.location);
        onlineViewers().forEach(player -> sendMove(player, this.location));
        markChange();
    }

    /**
     * Tells whether the NPC is enabled. A disabled NPC is shown only to admins, with the
     * disabled message under its name, and runs no click action.
     *
     * @return true if enabled
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Enables or disables the NPC and shows it again to everyone.
     *
     * @param enabled true to enable
     */
    public void setEnabled(@NotNull Boolean enabled)
    {
        boolean enabling = enabled && !this.enabled;
        this.enabled = enabled;
        if(enabling || !viewers.isEmpty())
            showNpcToAllPlayers();
    }

    /**
     * Tells whether a click in edit mode opens the NPC's menu.
     *
     * @return true if editable
     */
    public boolean isEditable()
    {
        return editable;
    }

    /**
     * Sets whether a click in edit mode opens the NPC's menu.
     *
     * @param editable true to allow editing
     */
    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    /**
     * Gets the tags of the NPC.
     *
     * @return the tags, may be null
     */
    @Nullable
    public Set<String> getTags()
    {
        return tags;
    }

    /**
     * Sets the tags of the NPC.
     *
     * @param tags the tags
     */
    public void setTags(@Nullable Set<String> tags)
    {
        this.tags = tags == null ? null : new HashSet<>(tags);
    }

    /**
     * Stores a custom value under a key.
     *
     * @param key   the key
     * @param value the value
     */
    public synchronized void addCustomData(@NotNull String key, @NotNull Serializable value)
    {
        customData.put(key, value);
    }

    /**
     * Gets the custom value under a key.
     *
     * @param key the key
     * @return the value, or null
     */
    @Nullable
    public Object getCustomData(@NotNull String key)
    {
        return customData.get(key);
    }

    /**
     * Gets all custom values by key.
     *
     * @return the custom data
     */
    @NotNull
    public Map<String, ?> getCustomData()
    {
        return customData;
    }

    /**
     * Removes the custom value under a key.
     *
     * @param key the key
     * @return the old value, or null
     */
    @Nullable
    public synchronized Object removeCustomData(@NotNull String key)
    {
        return customData.remove(key);
    }

    /**
     * Gets the action that runs when a player clicks the NPC.
     *
     * @return the click action, or null
     */
    @Nullable
    public NpcClickAction getClickEvent()
    {
        return clickEvent;
    }

    /**
     * Sets the action that runs when a player clicks the NPC.
     *
     * @param clickEvent the click action, or null
     */
    public void setClickEvent(@Nullable NpcClickAction clickEvent)
    {
        this.clickEvent = clickEvent;
    }

    /**
     * Adds a goal.
     *
     * @param goal the goal
     */
    public void addGoal(@NotNull Goal goal)
    {
        getGoals().add(goal);
    }

    /**
     * Removes a goal.
     *
     * @param goal the goal
     */
    public void removeGoal(@NotNull Goal goal)
    {
        getGoals().remove(goal);
    }

    /**
     * Gets the UUIDs of the players who currently see the NPC.
     *
     * @return the viewers
     */
    @NotNull
    public Collection<UUID> getViewers()
    {
        return viewers;
    }

    /**
     * Shows the NPC to every online player in its world, and hides it from those who may not see
     * it.
     */
    public void showNpcToAllPlayers()
    {
        Bukkit.getOnlinePlayers().forEach(this::showNPCToPlayer);
    }

    /**
     * Shows the NPC to one player, built from the options that player sees. A player who
     * already sees it gets it anew. A player in another world, one whose visibility is hidden,
     * and a player without admin rights while the NPC is disabled get nothing.
     *
     * @param player the player
     */
    public void showNPCToPlayer(@NotNull Player player)
    {
        boolean wasViewer = viewers.contains(player.getUniqueId());
        if(wasViewer)
            despawn(player);

        if(location.getWorld() == null || !location.getWorld().equals(player.getWorld())
                || getOption(NpcOption.VISIBILITY, player) == NpcVisibility.HIDDEN || (!enabled && !player.hasPermission("npc.admin")))
            return;

        WrappedServerPlayer connection = WrappedServerPlayer.fromPlayer(player);
        WrappedEntitySnapshot snapshot = getOption(NpcOption.ENTITY, player);
        WrappedEntity<?> shown = snapshot.getType() == EntityType.PLAYER ? bodyFor(player) : snapshotEntity(snapshot);
        shown.moveTo(location);

        if(shown instanceof WrappedServerPlayer body)
        {
            connection.sendPacket(new PlayerInfoPacket.Add(body, getOption(NpcOption.LATENCY, player), getOption(NpcOption.LIST_ORDER, player)));
            body.setSkinParts(SkinParts.toMask(getOption(NpcOption.SKIN_PARTS, player)));
        }
        Pose pose = Pose.fromBukkit(getOption(NpcOption.POSE, player));
        if(pose != null)
            shown.setPose(pose);
        shown.setGlowing(getOption(NpcOption.GLOWING, player) != null);
        shown.setInvisible(getOption(NpcOption.VISIBILITY, player) == NpcVisibility.INVISIBLE);
        // The team of the NPC holds the shown entity. It hides the profile name, which is never
        // meant to be seen, and carries the collision rule and the glow colour.
        WrappedPlayerTeam team = WrappedPlayerTeam.of(serverPlayer.getName());
        team.getPlayers().add(shown.getName());
        team.setNameTagVisible(false);
        team.setCollision(getOption(NpcOption.COLLISION, player));
        ChatColor glow = getOption(NpcOption.GLOWING, player);
        team.setColor(glow == null ? ChatFormat.RESET : ChatFormat.valueOf(glow.name()));
        connection.sendPacket(team.getAddPacket());
        connection.sendPacket(shown.getAddEntityPacket());
        connection.sendPacket(new SetEntityDataPacket(shown.getId(), shown.getEntityData()));
        if(NpcOption.SCALE.isCompatible())
        {
            shown.setScale(getOption(NpcOption.SCALE, player));
            connection.sendPacket(new UpdateAttributesPacket(shown));
        }
        connection.sendPacket(new RotateHeadPacket(shown, toAngle(location.getYaw())));
        // The tab list entry is only needed to spawn the body; without the option it goes again,
        // unless the option was turned on in the meantime.
        if(shown instanceof WrappedServerPlayer && !getOption(NpcOption.SHOW_TAB_LIST, player))
            Bukkit.getScheduler().runTaskLater(NpcApi.plugin, () ->
            {
                if(!getOption(NpcOption.SHOW_TAB_LIST, player))
                    connection.sendPacket(new PlayerInfoPacket.Remove(uuid));
            }, 20);

        Map<EquipmentSlot, ItemStack> equipment = getOption(NpcOption.EQUIPMENT, player);
        if(!equipment.isEmpty())
            connection.sendPacket(new SetEquipmentPacket(shown.getId(), equipment));

        int[] ids = {shown.getId()};
        WrappedComponent shownName = nameFor(player);
        if(!getOption(NpcOption.HIDE_NAMETAG, player) && shownName != null)
        {
            WrappedTextDisplay nameTag = WrappedTextDisplay.create(location);
            connection.sendPacket(nameTag.getAddEntityPacket());
            connection.sendPacket(new SetEntityDataPacket(nameTag.getId(), nameTag.applyData(shownName, name.getDisplayOptions())));
            shown.setPassengers(nameTag);
            connection.sendPacket(new SetPassengersPacket(shown));
            ids = new int[]{shown.getId(), nameTag.getId()};
        }

        shownIds.put(player.getUniqueId(), ids);
        shownState.put(player.getUniqueId(), stateFor(player));
        viewers.add(player.getUniqueId());
        Bukkit.getPluginManager().callEvent(new NpcPostShowEvent(player, this, wasViewer));
    }

    /**
     * Hides the NPC from one player.
     *
     * @param player the player
     */
    public void hideNpcFromPlayer(@NotNull Player player)
    {
        despawn(player);
    }

    /**
     * Hides the NPC from every player who sees it.
     */
    public void hideNpcFromAllPlayers()
    {
        onlineViewers().forEach(this::despawn);
        viewers.clear();
        shownIds.clear();
    }

    /**
     * Shows the NPC anew to every player, so all changes reach them.
     */
    public void reload()
    {
        showNpcToAllPlayers();
    }

    /**
     * Sends the name anew to every viewer.
     */
    public void updateNameForAll()
    {
        onlineViewers().forEach(this::showNPCToPlayer);
    }

    /**
     * Shows the NPC anew to one viewer. Options whose change needs the whole NPC resent use it.
     *
     * @param player the viewer
     */
    public void respawn(@NotNull Player player)
    {
        showNPCToPlayer(player);
    }

    /**
     * Sends the equipment the player sees to the player.
     *
     * @param player the viewer
     */
    public void sendEquipment(@NotNull Player player)
    {
        Map<EquipmentSlot, ItemStack> equipment = new HashMap<>();
        for(EquipmentSlot slot : EquipmentSlot.values())
            equipment.put(slot, null);
        equipment.putAll(getOption(NpcOption.EQUIPMENT, player));
        WrappedServerPlayer.fromPlayer(player).sendPacket(new SetEquipmentPacket(entity.getId(), equipment));
    }

    /**
     * Lets the NPC play an animation for one player.
     *
     * @param player    the viewer
     * @param animation the animation
     */
    public void playAnimation(@NotNull Player player, @NotNull AnimatePacket.Animation animation)
    {
        WrappedServerPlayer.fromPlayer(player).sendPacket(new AnimatePacket(entity, animation));
    }

    /**
     * Walks the NPC along a path, one step of the given length each tick.
     *
     * @param path               the path
     * @param speed              the blocks walked per tick
     * @param changeRealLocation whether the NPC stays at the path's end; otherwise the viewers
     *                           see it back at its location afterwards
     * @param onEnd              called with true when the end was reached, false when cancelled
     * @param withRotation       whether the NPC turns towards where it walks
     * @param walkViewers        the players who see the walk, null for every viewer
     */
    public void walkTo(@NotNull Path path, double speed, boolean changeRealLocation, @Nullable Consumer<Boolean> onEnd, boolean withRotation,
                       @Nullable Collection<Player> walkViewers)
    {
        Walk walk = new Walk(path.asLocations(), speed, changeRealLocation, onEnd, withRotation, walkViewers == null ? null :
                walkViewers.stream().map(Player::getUniqueId).toList());
        walks.add(walk);
        walk.task = Bukkit.getScheduler().runTaskTimer(NpcApi.plugin, walk::step, 1, 1);
    }

    /**
     * Tells whether the NPC walks a path.
     *
     * @return true while a walk runs
     */
    public boolean isWalking()
    {
        return !walks.isEmpty();
    }

    /**
     * Tells whether a walk runs that the player sees.
     *
     * @param player the player
     * @return true while such a walk runs
     */
    public boolean isWalking(@Nullable Player player)
    {
        return player != null && walks.stream().anyMatch(walk -> walk.viewers == null || walk.viewers.contains(player.getUniqueId()));
    }

    /**
     * Stops every walk; their callbacks get false.
     */
    public void cancelWalking()
    {
        new ArrayList<>(walks).forEach(walk -> walk.finish(false));
    }

    /**
     * Tells whether the NPC was saved or loaded from its file.
     *
     * @return true if the NPC has a file
     */
    public boolean isSaved()
    {
        return saved;
    }

    /**
     * Writes the NPC to its file and lists it in the {@link NpcManager}.
     *
     * @throws IOException if the file cannot be written
     */
    @Override
    public synchronized void save() throws IOException
    {
        // The change mark is cleared before the state is read, so a change made while the file
        // is written (saves run off the main thread) marks the NPC again.
        super.save();
        JsonObject json = new JsonObject();
        json.addProperty("uuid", uuid.toString());
        json.addProperty("createdAt", createdAt.toEpochMilli());
        json.add("location", ObjectSaver.GSON.toJsonTree(location, Location.class));
        json.add("name", ObjectSaver.GSON.toJsonTree(name, NpcName.class));
        json.addProperty("enabled", enabled);
        json.addProperty("editable", editable);
        if(tags != null)
            json.add("tags", ObjectSaver.GSON.toJsonTree(tags));

        JsonObject data = new JsonObject();
        customData.forEach((key, value) ->
        {
            JsonObject entry = new JsonObject();
            entry.addProperty("class", value.getClass().getName());
            entry.add("value", ObjectSaver.GSON.toJsonTree(value));
            data.add(key, entry);
        });
        json.add("customData", data);

        JsonObject sets = new JsonObject();
        options.forEach((id, set) ->
        {
            JsonObject values = new JsonObject();
            set.forEach((option, value) -> values.add(option.getPath(), ObjectSaver.GSON.toJsonTree(option.serialize(Var.unsafeCast(value)))));
            sets.add(id.toString(), values);
        });
        json.add("options", sets);
        if(clickEvent != null)
            json.add("clickEvent", ObjectSaver.GSON.toJsonTree(clickEvent, NpcClickAction.class));

        File file = getFile();
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), ObjectSaver.GSON.toJson(json), StandardCharsets.UTF_8);
        saved = true;
        NpcManager.add(this);
    }

    /**
     * Reads an NPC from its file.
     *
     * @param file the file
     * @return the NPC
     * @throws IOException if the file cannot be read or holds no valid NPC
     */
    @NotNull
    public static NPC load(@NotNull File file) throws IOException
    {
        JsonObject json = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        Location location = ObjectSaver.GSON.fromJson(json.get("location"), Location.class);
        if(location.getWorld() == null)
            throw new IOException("The world of NPC " + file.getName() + " is not loaded");

        NPC npc = new NPC(UUID.fromString(json.get("uuid").getAsString()), Instant.ofEpochMilli(json.get("createdAt").getAsLong()), location,
                ObjectSaver.GSON.fromJson(json.get("name"), NpcName.class));
        npc.enabled = json.get("enabled").getAsBoolean();
        npc.editable = json.get("editable").getAsBoolean();
        if(json.has("tags"))
            npc.tags = new HashSet<>(ObjectSaver.GSON.<List<String>>fromJson(json.get("tags"), List.class));

        try
        {
            for(Map.Entry<String, JsonElement> entry : json.getAsJsonObject("customData").entrySet())
            {
                JsonObject value = entry.getValue().getAsJsonObject();
                npc.customData.put(entry.getKey(), (Serializable) ObjectSaver.GSON.fromJson(value.get("value"), Class.forName(value.get("class").getAsString())));
            }
        }
        catch(ClassNotFoundException e)
        {
            throw new IOException("Unknown custom data type: " + e.getMessage(), e);
        }

        npc.options.clear();
        for(Map.Entry<String, JsonElement> set : json.getAsJsonObject("options").entrySet())
        {
            Map<NpcOption<?, ?>, Object> values = new HashMap<>();
            for(Map.Entry<String, JsonElement> entry : set.getValue().getAsJsonObject().entrySet())
                NpcOption.getOption(entry.getKey()).ifPresent(option ->
                        values.put(option, option.deserialize(Var.unsafeCast(ObjectSaver.GSON.fromJson(entry.getValue(), option.getType())))));
            npc.options.put(UUID.fromString(set.getKey()), values);
        }
        npc.options.computeIfAbsent(GLOBAL_UUID, id -> new HashMap<>());

        if(json.has("clickEvent"))
        {
            npc.clickEvent = ObjectSaver.GSON.fromJson(json.get("clickEvent"), NpcClickAction.class);
            npc.clickEvent.initialize();
        }
        npc.saved = true;
        return npc;
    }

    /**
     * Hides the NPC, stops its goals and walks, deletes its file and removes it from the
     * {@link NpcManager}.
     *
     * @throws IOException if the file cannot be deleted
     */
    public void delete() throws IOException
    {
        hideNpcFromAllPlayers();
        cancelWalking();
        goalSelector.stop();
        NpcManager.remove(this);
        if(saved)
            Files.deleteIfExists(getFile().toPath());
        saved = false;
    }

    /**
     * Gives an unsaved copy of the NPC with a new UUID at the given location.
     *
     * @param location the location of the copy
     * @return the copy
     */
    @NotNull
    public NPC copy(@NotNull Location location)
    {
        NPC copy = new NPC(location, name.copy());
        copy.options.clear();
        options.forEach((id, set) ->
        {
            Map<NpcOption<?, ?>, Object> values = new HashMap<>();
            set.forEach((option, value) -> values.put(option, option.copy(Var.unsafeCast(value))));
            copy.options.put(id, values);
        });
        copy.enabled = enabled;
        copy.editable = editable;
        copy.setTags(tags);
        copy.customData.putAll(customData);
        copy.clickEvent = clickEvent == null ? null : clickEvent.copy();
        return copy;
    }

    /**
     * Gets the file the NPC is saved in.
     *
     * @return the file
     */
    @NotNull
    public File getFile()
    {
        return new File(new File(NpcApi.plugin.getDataFolder(), "NPC"), uuid + ".json");
    }

    /**
     * Gets the IDs of the entities the viewer was sent, or null when the viewer sees none.
     *
     * @param player the viewer
     * @return the entity IDs
     */
    @Nullable
    public int[] getShownIds(@NotNull Player player)
    {
        return shownIds.get(player.getUniqueId());
    }

    /**
     * Tells whether placeholders in the name or skin now give the viewer something else than what
     * the viewer was sent.
     *
     * @param player the viewer
     * @return true if the NPC should be shown anew
     */
    public boolean needsRefresh(@NotNull Player player)
    {
        String state = shownState.get(player.getUniqueId());
        return state != null && !state.equals(stateFor(player));
    }

    @NotNull
    private String stateFor(@NotNull Player player)
    {
        WrappedComponent shownName = name.getName(player);
        NpcSkin npcSkin = getOption(NpcOption.SKIN, player);
        Skin skin = npcSkin == null ? null : npcSkin.getSkin(player, this);
        return (shownName == null ? "" : shownName.toLegacy(false)) + "|" + (skin == null ? "" : skin.value());
    }

    @NotNull
    private List<Player> onlineViewers()
    {
        return viewers.stream().map(Bukkit::getPlayer).filter(player -> player != null && player.isOnline()).toList();
    }

    private void despawn(@NotNull Player player)
    {
        viewers.remove(player.getUniqueId());
        shownState.remove(player.getUniqueId());
        int[] ids = shownIds.remove(player.getUniqueId());
        if(ids == null)
            return;
        WrappedServerPlayer connection = WrappedServerPlayer.fromPlayer(player);
        connection.sendPacket(new RemoveEntitiesPacket(ids));
        connection.sendPacket(new PlayerInfoPacket.Remove(uuid));
        connection.sendPacket(WrappedPlayerTeam.of(serverPlayer.getName()).getRemovePacket());
    }

    /**
     * Sends a position and the rotation to one viewer. The entity must already be at it.
     */
    private void sendMove(@NotNull Player player, @NotNull Location to)
    {
        WrappedServerPlayer connection = WrappedServerPlayer.fromPlayer(player);
        connection.sendPacket(new TeleportEntityPacket(entity));
        connection.sendPacket(new RotateHeadPacket(entity, toAngle(to.getYaw())));
    }

    @Nullable
    private WrappedComponent nameFor(@NotNull Player player)
    {
        WrappedComponent shownName = name.getName(player);
        if(enabled)
            return shownName;
        // A disabled NPC is only shown to admins, with the disabled message under the name.
        String message = ChatColor.RED + NpcApi.getDisabledMessage(player);
        return WrappedComponent.parseFromLegacy(shownName == null ? message : shownName.toLegacy(false) + "\n" + message);
    }

    @NotNull
    private WrappedEntity<?> snapshotEntity(@NotNull WrappedEntitySnapshot snapshot)
    {
        if(snapshot != shownSnapshot || entity instanceof WrappedServerPlayer)
        {
            entity = snapshot.create(location.getWorld());
            entity.setId(serverPlayer.getId());
            shownSnapshot = snapshot;
        }
        return entity;
    }

    /**
     * Builds the body a viewer sees: a server player with the NPC's ID whose profile holds the
     * skin the viewer sees. Every body shares the entity ID of the NPC's own server player.
     */
    @NotNull
    private WrappedServerPlayer bodyFor(@NotNull Player player)
    {
        Skin skin = getOption(NpcOption.USE_PLAYER_SKIN, player) ? skinOf(player) : null;
        NpcSkin npcSkin = getOption(NpcOption.SKIN, player);
        if(skin == null && npcSkin != null)
            skin = npcSkin.getSkin(player, this);
        if(skin == null || skin.value() == null)
            return serverPlayer;
        WrappedServerPlayer body = createBody(skin);
        body.setId(serverPlayer.getId());
        return body;
    }

    /**
     * Creates a server player for the NPC. Its profile name is never shown, since the team hides
     * it and the name comes from a text display; it only has to be unique and at most 16
     * characters long.
     */
    @NotNull
    private WrappedServerPlayer createBody(@Nullable Skin skin)
    {
        String profileName = "npc-" + uuid.toString().substring(0, 8);
        GameProfile profile = skin == null ? new GameProfile(uuid, profileName) : Reflections.getInstance(GameProfile.class, uuid, profileName,
                Reflections.getInstance(PropertyMap.class, Multimaps.forMap(Map.of("textures", new Property("textures", skin.value(), skin.signature())))).orElseThrow())
                .orElseThrow();
        return WrappedServerPlayer.create(location.getWorld(), profile);
    }

    /**
     * Reads the skin of a player's own game profile.
     */
    @Nullable
    private static Skin skinOf(@NotNull Player player)
    {
        Object properties = Reflections.invokeMethod(WrappedServerPlayer.fromPlayer(player).getGameProfile(), "properties").get();
        for(Object property : (Collection<?>) Reflections.invokeMethod(properties, "get", "textures").get())
            return new Skin(player.getName(), (String) Reflections.invokeMethod(property, "value").get(), (String) Reflections.invokeMethod(property, "signature").get());
        return null;
    }

    private static byte toAngle(float degrees)
    {
        return (byte) (degrees * 256f / 360f);
    }

    /**
     * One walk along a path. Each tick the NPC goes the walk's speed further along the points.
     */
    private final class Walk
    {
        private final List<Location> points;
        private final double speed;
        private final boolean changeRealLocation;
        private final Consumer<Boolean> onEnd;
        private final boolean withRotation;
        private final List<UUID> viewers;
        private BukkitTask task;
        private Location position;
        private int next = 0;

        private Walk(@NotNull List<Location> points, double speed, boolean changeRealLocation, @Nullable Consumer<Boolean> onEnd, boolean withRotation,
                     @Nullable List<UUID> viewers)
        {
            this.points = points;
            this.speed = speed;
            this.changeRealLocation = changeRealLocation;
            this.onEnd = onEnd;
            this.withRotation = withRotation;
            this.viewers = viewers;
            this.position = location.clone();
        }

        private void step()
        {
            double left = speed;
            while(left > 0 && next < points.size())
            {
                Location target = points.get(next);
                Vector way = target.toVector().subtract(position.toVector());
                double length = way.length();
                if(withRotation && length > 1.0E-4)
                    position.setDirection(way);
                if(length <= left)
                {
                    position.setX(target.getX());
                    position.setY(target.getY());
                    position.setZ(target.getZ());
                    left -= length;
                    next++;
                }
                else
                {
                    position.add(way.multiply(left / length));
                    left = 0;
                }
            }

            entity.moveTo(position);
            if(changeRealLocation)
                location = position.clone();
            watchers().forEach(player -> sendMove(player, position));
            if(next >= points.size())
                finish(true);
        }

        private void finish(boolean reached)
        {
            task.cancel();
            walks.remove(this);
            if(changeRealLocation)
                markChange();
            else
            {
                // The viewers see the NPC back where it really is.
                entity.moveTo(location);
                watchers().forEach(player -> sendMove(player, location));
            }
            if(onEnd != null)
                onEnd.accept(reached);
        }

        @NotNull
        private List<Player> watchers()
        {
            return viewers == null ? onlineViewers() : viewers.stream().map(Bukkit::getPlayer).filter(player -> player != null && player.isOnline()).toList();
        }
    }
}
