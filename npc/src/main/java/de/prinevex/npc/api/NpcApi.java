package de.prinevex.npc.api;

import de.prinevex.npc.api.manager.NpcManager;
import de.prinevex.npc.api.objects.NPC;
import de.prinevex.npc.api.objects.NpcConfig;
import de.prinevex.npc.api.scheduler.Tasks;
import de.prinevex.npc.api.utils.PacketReader;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * The entry point of the NPC API. An instance is created when the API starts: it loads the saved
 * NPCs, shows them, reads the packets of every player and runs the timers. {@link #disable()}
 * undoes all of that.
 */
public class NpcApi implements Listener
{
    /**
     * The settings in use. A reloaded config replaces it.
     */
    public static NpcConfig config = new NpcConfig();
    /**
     * The plug-in the API runs in.
     */
    public static JavaPlugin plugin;

    private static NpcApi instance;

    private Function<Player, String> disabledMessageProvider = player -> "DISABLED";

    private NpcApi()
    {
    }

    /**
     * Starts the API: loads every NPC file, shows the NPCs to the online players, starts reading
     * their packets and starts the timers. A running instance is disabled first.
     *
     * @param plugin the plug-in
     * @param config the settings
     * @return the new instance
     */
    @NotNull
    public static NpcApi createInstance(@NotNull JavaPlugin plugin, @NotNull NpcConfig config)
    {
        if(instance != null)
            disable();
        NpcApi.plugin = plugin;
        NpcApi.config = config;
        instance = new NpcApi();
        Bukkit.getPluginManager().registerEvents(instance, plugin);

        NpcManager.loadAll(new File(plugin.getDataFolder(), "NPC"));
        PacketReader.start();
        NpcManager.getList().forEach(NPC::showNpcToAllPlayers);
        Tasks.start();
        return instance;
    }

    /**
     * Sets what a disabled NPC shows under its name to a player.
     *
     * @param provider gives the message for a player
     * @return this instance
     */
    @NotNull
    public NpcApi setDisabledMessageProvider(@NotNull Function<Player, String> provider)
    {
        this.disabledMessageProvider = provider;
        return this;
    }

    /**
     * Gets the message a disabled NPC shows to a player.
     *
     * @param player the player
     * @return the message
     */
    @NotNull
    public static String getDisabledMessage(@NotNull Player player)
    {
        return instance == null ? "DISABLED" : instance.disabledMessageProvider.apply(player);
    }

    /**
     * Stops the API: the timers stop, the NPCs are hidden and their goals stopped, NPCs with
     * unsaved changes are written to their files, and the players' packets are no longer read.
     * Does nothing when the API does not run.
     */
    public static void disable()
    {
        if(instance == null)
            return;
        Tasks.stop();
        NpcManager.getList().forEach(npc ->
        {
            npc.cancelWalking();
            npc.hideNpcFromAllPlayers();
            try
            {
                if(npc.isSaved() && npc.hasUnsavedChanges())
                    npc.save();
            }
            catch(IOException e)
            {
                plugin.getLogger().severe("Failed to save NPC " + npc.getUUID() + ": " + e.getMessage());
            }
        });
        NpcManager.clear();
        PacketReader.stop();
        HandlerList.unregisterAll(instance);
        instance = null;
    }

    /**
     * Reads the joining player's packets and shows the NPCs to the player.
     *
     * @param event the join
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event)
    {
        PacketReader.inject(event.getPlayer());
        NpcManager.getList().forEach(npc -> npc.showNPCToPlayer(event.getPlayer()));
    }

    /**
     * Stops reading the leaving player's packets and drops the player from the viewers.
     *
     * @param event the quit
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event)
    {
        PacketReader.uninject(event.getPlayer());
        NpcManager.getList().forEach(npc -> npc.hideNpcFromPlayer(event.getPlayer()));
    }
}
