// Part of the stand-in for the Minecraft server: the server behind the Bukkit API (players, worlds, plugins, scheduler).
package org.bukkit.craftbukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.boss.CraftBossBar;
import org.bukkit.craftbukkit.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLogger;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.StandardMessenger;

/**
 * The console creates it, hands it to Bukkit.setServer, adds worlds and players, loads and enables
 * the plugins and calls {@link #tick()} 20 times a second on the main thread.
 */
public class CraftServer implements Server
{
    private final Logger logger = new PluginLogger(null);
    private final SimplePluginManager pluginManager = new SimplePluginManager(this);
    private final CraftScheduler scheduler = new CraftScheduler();
    private final StandardMessenger messenger = new StandardMessenger();
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender();
    private final Map<UUID, CraftPlayer> players = new LinkedHashMap<>();
    private final Map<UUID, StoredPlayer> offlinePlayers = new LinkedHashMap<>();
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    private volatile Thread mainThread = Thread.currentThread();

    @Override
    public String getName()
    {
        return "Stand-in";
    }

    @Override
    public String getVersion()
    {
        return "stand-in (MC: 26.2)";
    }

    @Override
    public String getBukkitVersion()
    {
        return "26.2-R0.1-SNAPSHOT";
    }

    @Override
    public Logger getLogger()
    {
        return logger;
    }

    public Thread getMainThread()
    {
        return mainThread;
    }

    public void setMainThread(Thread thread)
    {
        mainThread = thread;
    }

    @Override
    public boolean isPrimaryThread()
    {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the scheduler's due tasks; called once a tick on the main thread. */
    public void tick()
    {
        scheduler.mainThreadHeartbeat();
    }

    /** The internal server; created on first use. */
    public DedicatedServer getServer()
    {
        return (DedicatedServer) MinecraftServer.getServer();
    }

    public void setPluginsFolder(File pluginsFolder)
    {
        pluginManager.setPluginsFolder(pluginsFolder);
    }

    /** Loads a plugin jar or class folder (with its plugin.yml); its data folder is plugins/<name>. */
    public void loadPlugin(File jarOrDir)
    {
        pluginManager.loadPlugin(jarOrDir);
    }

    public void enablePlugins()
    {
        for(Plugin plugin : pluginManager.getPlugins())
            pluginManager.enablePlugin(plugin);
    }

    public void disablePlugins()
    {
        pluginManager.disablePlugins();
    }

    /** Registers an online player (no event is fired here). */
    public void addPlayer(CraftPlayer player)
    {
        synchronized(players)
        {
            players.put(player.getUniqueId(), player);
            offlinePlayers.remove(player.getUniqueId());
        }
    }

    /** The player goes offline and is remembered with the time it was last seen. */
    public void removePlayer(CraftPlayer player)
    {
        synchronized(players)
        {
            players.remove(player.getUniqueId());
            offlinePlayers.put(player.getUniqueId(), new StoredPlayer(player.getName(), player.getUniqueId(), System.currentTimeMillis()));
        }
    }

    public void addWorld(CraftWorld world)
    {
        synchronized(worlds)
        {
            worlds.put(world.getName(), world);
        }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers()
    {
        synchronized(players)
        {
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayer(UUID uuid)
    {
        synchronized(players)
        {
            return players.get(uuid);
        }
    }

    /** The exact name, else the first online player whose name starts with it (ignoring case). */
    @Override
    public Player getPlayer(String name)
    {
        Player exact = getPlayerExact(name);
        if(exact != null)
            return exact;
        // With several prefix matches this returns the first online player in join order, whereas
        // CraftBukkit returns the match whose name is closest in length to the given name.
        String lower = name.toLowerCase(Locale.ROOT);
        for(Player player : getOnlinePlayers())
            if(player.getName().toLowerCase(Locale.ROOT).startsWith(lower))
                return player;
        return null;
    }

    @Override
    public Player getPlayerExact(String name)
    {
        for(Player player : getOnlinePlayers())
            if(player.getName().equalsIgnoreCase(name))
                return player;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid)
    {
        synchronized(players)
        {
            if(players.containsKey(uuid))
                return players.get(uuid);
            return offlinePlayers.getOrDefault(uuid, new StoredPlayer(null, uuid, 0));
        }
    }

    /** An unknown name gets the offline-mode id derived from the name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name)
    {
        Player online = getPlayerExact(name);
        if(online != null)
            return online;
        synchronized(players)
        {
            for(StoredPlayer player : offlinePlayers.values())
                if(player.getName().equalsIgnoreCase(name))
                    return player;
        }
        return new StoredPlayer(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), 0);
    }

    @Override
    public Entity getEntity(UUID uuid)
    {
        Player player = getPlayer(uuid);
        if(player != null)
            return player;
        for(World world : getWorlds())
            for(Entity entity : world.getEntities())
                if(entity.getUniqueId().equals(uuid))
                    return entity;
        return null;
    }

    @Override
    public World getWorld(String name)
    {
        synchronized(worlds)
        {
            return worlds.get(name);
        }
    }

    @Override
    public List<World> getWorlds()
    {
        synchronized(worlds)
        {
            return new ArrayList<>(worlds.values());
        }
    }

    @Override
    public SimplePluginManager getPluginManager()
    {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler()
    {
        return scheduler;
    }

    @Override
    public Messenger getMessenger()
    {
        return messenger;
    }

    @Override
    public ConsoleCommandSender getConsoleSender()
    {
        return console;
    }

    /** Runs the command line (without the slash) through the server's command dispatcher. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine)
    {
        // Always reports true, even when no command matches, whereas CraftBukkit returns false for
        // a line that no command handles.
        MinecraftServer.getServer().runCommand(sender, commandLine);
        return true;
    }

    /** A command that a plugin declares in its plugin.yml, by name or alias. */
    @Override
    public PluginCommand getPluginCommand(String name)
    {
        String lower = name.toLowerCase(Locale.ROOT);
        for(Plugin plugin : pluginManager.getPlugins())
        {
            for(Map.Entry<String, Map<String, Object>> command : plugin.getDescription().getCommands().entrySet())
            {
                List<String> aliases = new ArrayList<>();
                Object declared = command.getValue().get("aliases");
                if(declared instanceof List<?> list)
                    list.forEach(alias -> aliases.add(String.valueOf(alias)));
                else if(declared != null)
                    aliases.add(declared.toString());
                if(command.getKey().equalsIgnoreCase(lower) || aliases.stream().anyMatch(lower::equalsIgnoreCase))
                {
                    Object permission = command.getValue().get("permission");
                    // Each lookup builds a new PluginCommand object, so two calls give different
                    // instances, whereas CraftBukkit returns the instance it registered when the
                    // plugin was loaded.
                    return new PluginCommand(command.getKey(), plugin, aliases, permission == null ? null : permission.toString());
                }
            }
        }
        return null;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title)
    {
        return new CraftInventory(holder, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, InventoryType type, String title)
    {
        return new CraftInventory(holder, type, title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style)
    {
        return new CraftBossBar(title, color, style);
    }

    /** Sends the message to every online player and the console; returns the number of players. */
    @Override
    public int broadcastMessage(String message)
    {
        Collection<? extends Player> online = getOnlinePlayers();
        // Every online player gets the message here, whereas CraftBukkit sends it only to senders
        // subscribed to the bukkit.broadcast.user permission.
        online.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    /** A player the server has seen before (or only knows by name or id). */
    private static final class StoredPlayer implements OfflinePlayer
    {
        private final String name;
        private final UUID uuid;
        private final long lastPlayed;

        private StoredPlayer(String name, UUID uuid, long lastPlayed)
        {
            this.name = name;
            this.uuid = uuid;
            this.lastPlayed = lastPlayed;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public UUID getUniqueId()
        {
            return uuid;
        }

        @Override
        public boolean isOnline()
        {
            return false;
        }

        @Override
        public long getLastPlayed()
        {
            return lastPlayed;
        }
    }
}
