/*
 * Starts the NPC plugin on a Bukkit server and maps its config.yml to and from NpcConfig. onEnable
 * aborts when a Paper configuration class is present, or when an existing config.yml lacks the
 * check-path key. Otherwise it stores itself in the static plugin field, then registers commands,
 * listeners and a plugin messaging channel, loads items, languages, global variables and
 * expression parsers, and on 1.21.6 or newer hooks dialog custom actions. loadConfig merges
 * bundled defaults into the file and builds an NpcConfig, and saveConfig writes one back through
 * pathfinderFactory. reload and saveConfig rely on the static field that onEnable sets, and
 * onDisable persists state, ends conversations and shuts the API down.
 */
package de.prinevex.npc.plugin;

import de.prinevex.dialogMenu.DialogMenu;
import de.prinevex.npc.api.NpcApi;
import de.prinevex.npc.api.objects.NpcConfig;
import de.prinevex.npc.api.pathfinding.algorithm.AbstractPathfinder;
import de.prinevex.npc.api.pathfinding.algorithm.BoundingBoxPathfinder;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.utils.serialize.NpcRegistry;
import de.prinevex.npc.plugin.commands.NpcCommand;
import de.prinevex.npc.plugin.listeners.ConnectionListener;
import de.prinevex.npc.plugin.listeners.InventoryListener;
import de.prinevex.npc.plugin.listeners.NpcInteractListener;
import de.prinevex.npc.plugin.listeners.NpcPostShowListener;
import de.prinevex.npc.plugin.listeners.ServerReadyListener;
import de.prinevex.npc.plugin.manager.CommandManager;
import de.prinevex.npc.plugin.manager.ConversationManager;
import de.prinevex.npc.plugin.manager.LocalizationManager;
import de.prinevex.npc.plugin.manager.PathManager;
import de.prinevex.npc.plugin.objects.SetVariableActionOption;
import de.prinevex.npc.plugin.objects.WaitActionOption;
import de.prinevex.npc.plugin.objects.parser.PredicateParser;
import de.prinevex.npc.plugin.utils.ItemList;
import de.prinevex.npc.plugin.utils.UpdateChecker;
import de.prinevex.npc.plugin.utils.builder.ItemBuilder;
import de.prinevex.npc.plugin.utils.builder.SignBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.conversations.Conversation;
import org.bukkit.conversations.ConversationAbandonedEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public class NpcPlugin extends JavaPlugin
{

    /**
     * Assigned by onEnable only after both compatibility checks pass, so it stays null when
     * enabling was aborted; onDisable and saveConfig test it to skip their work.
     */
    public static JavaPlugin plugin;

    /**
     * The API is disabled before languages reload, so the new instance's disabled-message provider
     * looks up fresh translations. The config is reread from disk, and plugin must already be set
     * by onEnable.
     */
    public static void reload()
    {
        NpcApi.disable();
        LocalizationManager.loadLanguages(NpcPlugin.plugin);
        NpcApi.createInstance(plugin, loadConfig(NpcPlugin.plugin)).setDisabledMessageProvider(player -> LocalizationManager.get(player, "misc.disabled").toUpperCase());
    }

    public static NpcConfig loadConfig(@NotNull Plugin plugin)
    {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        // On first run the bundled config.yml is copied without overwriting anything, and the
        // config is reloaded so getConfig sees it.
        if(!configFile.exists())
        {
            plugin.saveResource("config.yml", false);
            plugin.reloadConfig();
        }

        // These defaults come from the config.yml packaged with the plugin, not from the file on
        // disk.
        Configuration defaults = plugin.getConfig().getDefaults();

        FileConfiguration pluginConfig = YamlConfiguration.loadConfiguration(configFile);
        // A deep key walk, so nested options missing from an older file get default values while
        // values the user already set are kept.
        for(String key : defaults.getKeys(true))
            if(!pluginConfig.contains(key))
                pluginConfig.set(key, defaults.get(key));

        try
        {
            // Writing the merged result back makes the file on disk list every option; an IO
            // failure is rethrown unchecked.
            pluginConfig.save(configFile);
        } catch(IOException e)
        {
            throw new RuntimeException(e);
        }


        NpcConfig npcConfig = new NpcConfig();

        // Each read falls back to what a fresh NpcConfig holds, so an absent key keeps the
        // built-in value.
        long lookAtInterval = pluginConfig.getLong("look-at-update-interval", npcConfig.lookAtTimer());
        boolean avoidCommandCheck = pluginConfig.getBoolean("avoid-command-check", npcConfig.avoidCommandCheck());
        boolean debug = pluginConfig.getBoolean("debug", npcConfig.debug());
        int inputTime = pluginConfig.getInt("input-time", npcConfig.inputTime());
        boolean autoUpdate = pluginConfig.getBoolean("auto-update", npcConfig.autoUpdate());
        long placeholderInterval = pluginConfig.getLong("placeholder-timer", npcConfig.placeholderTimer());
        boolean checkPath = pluginConfig.getBoolean("check-path", npcConfig.checkValidPath());
        double walkingViewerDistance = pluginConfig.getDouble("walking-viewer-distance", npcConfig.walkingViewerDistance());
        boolean preciseSleepingHitbox = pluginConfig.getBoolean("precise-sleeping-hitbox", npcConfig.preciseSleepingHitbox());
        boolean loadChunksOnPath = pluginConfig.getBoolean("load-chunks-on-path", npcConfig.loadChunksOnPath());
        String pathfinderFactory = pluginConfig.getString("pathfinder-factory", null);
        List<String> pathfindingPassableOverride = pluginConfig.getStringList("pathfinding-passable-override");

        // The value is a factory name, optionally followed by a space and a grid step, for example
        // "BOUNDING_BOX 0.5" splits into two parts.
        String[] pathfinderValues = pathfinderFactory.split(" ");

        // The setters return a config, so the chain's result is reassigned. The factory is set
        // separately after the switch.
        npcConfig = npcConfig.lookAtTimer(lookAtInterval)
                .avoidCommandCheck(avoidCommandCheck)
                .debug(debug)
                .inputTime(inputTime)
                .autoUpdate(autoUpdate)
                .placeholderTimer(placeholderInterval)
                .checkValidPath(checkPath)
                .walkingViewerDistance(walkingViewerDistance)
                .preciseSleepingHitbox(preciseSleepingHitbox)
                .loadChunksOnPath(loadChunksOnPath);

        AbstractPathfinder.PathfinderFactory factory;
        // The match is case-sensitive. "astar" falls to the default branch and keeps NpcConfig's
        // default factory. "BOUNDING_BOX 0.5" gives boundingBox(0.5). "BOUNDING_BOX abc" and
        // "BOUNDING_BOX 0.5 1" (three parts) both give plain BOUNDING_BOX.
        switch(pathfinderValues[0])
        {
            case "ASTAR" -> factory = AbstractPathfinder.PathfinderFactory.ASTAR;
            case "BOUNDING_BOX" ->
            {
                // optional second value is the grid step
                if(pathfinderValues.length == 2)
                    try
                    {
                        double gridStep = Double.parseDouble(pathfinderValues[1]);
                        factory = AbstractPathfinder.PathfinderFactory.boundingBox(gridStep);
                    } catch(NumberFormatException e)
                    {
                        factory = AbstractPathfinder.PathfinderFactory.BOUNDING_BOX;
                    }
                else
                    factory = AbstractPathfinder.PathfinderFactory.BOUNDING_BOX;
            }
            default -> factory = npcConfig.pathfinderFactory();
        }
        npcConfig = npcConfig.pathfinderFactory(factory);

        // Block material names are compared case-insensitively with the listed strings, and an
        // empty list makes no block passable by override. The list is captured at load time, so
        // file edits take effect only on the next load.
        return npcConfig.pathfindingPassableOverride(block -> pathfindingPassableOverride.stream().anyMatch(s -> s.equalsIgnoreCase(block.getType().name())));
    }

    /**
     * Inverts the switch in loadConfig, comparing by identity with the two constants. Any other
     * factory is cast to BoundingBoxPathfinder after creating a throwaway pathfinder with dummy
     * arguments, only to read its grid step; boundingBox(0.5) yields "BOUNDING_BOX 0.5", which
     * loadConfig parses back to the same step.
     */
    @NotNull
    public static String pathfinderFactory(NpcConfig config)
    {
        String pathfinderFactory;
        if(config.pathfinderFactory() == AbstractPathfinder.PathfinderFactory.ASTAR)
            pathfinderFactory = "ASTAR";
        else if(config.pathfinderFactory() == AbstractPathfinder.PathfinderFactory.BOUNDING_BOX)
            pathfinderFactory = "BOUNDING_BOX";
        else
        {
            BoundingBoxPathfinder boundingBoxPathfinder = (BoundingBoxPathfinder) config.pathfinderFactory().create(0, true, 0, 0);
            pathfinderFactory = "BOUNDING_BOX " + boundingBoxPathfinder.getGridStep();
        }
        return pathfinderFactory;
    }


    /**
     * Silently does nothing before onEnable has set plugin. The file is reloaded first, so keys
     * not written here, such as pathfinding-passable-override, keep their values and only these
     * eleven keys are overwritten.
     */
    public static void saveConfig(NpcConfig config)
    {
        if(plugin == null)
            return;

        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if(!configFile.exists())
        {
            plugin.saveResource("config.yml", false);
            plugin.reloadConfig();
        }

        FileConfiguration pluginConfig = YamlConfiguration.loadConfiguration(configFile);

        pluginConfig.set("look-at-update-interval", config.lookAtTimer());
        pluginConfig.set("avoid-command-check", config.avoidCommandCheck());
        pluginConfig.set("debug", config.debug());
        pluginConfig.set("input-time", config.inputTime());
        pluginConfig.set("auto-update", config.autoUpdate());
        pluginConfig.set("placeholder-timer", config.placeholderTimer());
        pluginConfig.set("check-path", config.checkValidPath());
        pluginConfig.set("walking-viewer-distance", config.walkingViewerDistance());
        pluginConfig.set("precise-sleeping-hitbox", config.preciseSleepingHitbox());
        pluginConfig.set("load-chunks-on-path", config.loadChunksOnPath());
        pluginConfig.set("pathfinder-factory", pathfinderFactory(config));

        try
        {
            pluginConfig.save(configFile);
        } catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns early when onEnable aborted. Variables and paths are saved before conversations are
     * torn down and the API is disabled.
     */
    @Override
    public void onDisable()
    {
        if(plugin == null)
            return;

        SetVariableActionOption.GlobalVariable.saveAll();
        PathManager.savePaths();


        try
        {
            // Works on a snapshot of the map's values, so each abandon call does not iterate the
            // live map. A NoClassDefFoundError is swallowed, and the per-player pass below still
            // runs.
            List<Conversation> toCancel = new ArrayList<>(ConversationManager.activeConversations.values());
            toCancel.forEach(c -> c.abandon(new ConversationAbandonedEvent(c, new ConversationManager.PluginReloadCanceller())));
        } catch(NoClassDefFoundError ignore)
        {
        }
        // Second pass for players still marked as conversing, abandoning the conversation stored
        // under their UUID.
        Bukkit.getOnlinePlayers().forEach(p -> {
            if(p.isConversing())
                p.abandonConversation(ConversationManager.activeConversations.get(p.getUniqueId()));
        });
        // The API shuts down after conversations end, and command unregistration runs last; its
        // reflective failures are rethrown unchecked.
        NpcApi.disable();

        try
        {
            CommandManager.unregister();
        } catch(NoSuchFieldException | IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onEnable()
    {
        // Detection relies only on whether the class can be loaded. If it is found, the plugin
        // disables itself and returns before plugin is assigned.
        try
        {
            Class.forName("io.papermc.paper.configuration.PaperConfigurations");

            getLogger().severe("This plugin does not support Paper servers! Please download the Paper version here: https://plugins.example/npc-plugin#download");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        } catch(ClassNotFoundException ignore)
        {
        }

        // An existing file without check-path counts as coming from an unsupported old version,
        // while a fresh install with no file passes.
        File configFile = new File(getDataFolder(), "config.yml");
        if(configFile.exists())
        {
            FileConfiguration pluginConfig = YamlConfiguration.loadConfiguration(configFile);
            if(!pluginConfig.contains("check-path"))
            {
                getLogger().severe("Your previous plugin version is too old to update directly to the current version. Please first install and run a version between 2.1.0 and 3.0.0 (e.g. 2.4.1): https://plugins.example/npc-plugin/version/2.4.1");
                Bukkit.getPluginManager().disablePlugin(this);
                return;
            }
        }

        // Set before any registration, so components that read NpcPlugin.plugin during setup find
        // it.
        plugin = this;

        getLogger().info("Registering commands...");
        NpcCommand.register();

        getLogger().info("Registering listeners...");
        Bukkit.getPluginManager().registerEvents(new ServerReadyListener(this), this);

        Bukkit.getPluginManager().registerEvents(new ItemBuilder.ItemListener(), this);
        Bukkit.getPluginManager().registerEvents(new InventoryListener(), this);
        Bukkit.getPluginManager().registerEvents(new NpcInteractListener(), this);
        Bukkit.getPluginManager().registerEvents(new ConnectionListener(), this);
        Bukkit.getPluginManager().registerEvents(new SignBuilder(), this);
        Bukkit.getPluginManager().registerEvents(new NpcPostShowListener(), this);

        // Registered only on 1.21.6 or newer, matching the early return before the dialog hook
        // below.
        if(!Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
            Bukkit.getPluginManager().registerEvents(new DialogMenu(), this);


        // Declares the outgoing BungeeCord channel, which the server requires before the plugin
        // sends messages on it.
        Bukkit.getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");

        getLogger().info("Loading items...");
        ItemList.load();

        getLogger().info("Loading language files...");
        LocalizationManager.loadLanguages(this);

        getLogger().info("Loading variables...");
        SetVariableActionOption.GlobalVariable.loadAll();

        getLogger().info("Checking for updates...");
        UpdateChecker.checkForUpdates(null, false);

        getLogger().info("Registering parser...");
        // Both parsers register under the key "expression" and compile the expression text into a
        // BiPredicate.
        NpcRegistry.registerConditionParser("expression", e -> new PredicateParser<>(e).compileBiPredicate());
        NpcRegistry.registerTargetFilterParser("expression", e -> new PredicateParser<>(e).compileBiPredicate());

        // Any version string containing "beta" triggers the warning.
        if(plugin.getDescription().getVersion().contains("beta"))
            getLogger().warning("You are using a beta version of this plugin! Please report any bugs and issues to the issue tracker on GitHub or via Discord @npcdev!");

        if(Versions.isCurrentVersionSmallerThan(Versions.V1_21_6))
            return;

        // Handles only namespaces equal to "npc", ignoring case. Other namespaces return without
        // side effects.
        DialogMenu.customAction = (player, namespacedKey, jsonObject) ->
        {
            if(!namespacedKey.getNamespace().equalsIgnoreCase("npc"))
                return;

            // keep only numeric entries, keyed as "<action key>-<entry key>"
            Map<String, Double> data = jsonObject.entrySet().stream().filter(entry ->
            {
                try
                {
                    entry.getValue().getAsDouble();
                    return true;
                } catch(Exception e)
                {
                    // Non-numeric entries are dropped silently, and the stack trace is printed
                    // only in debug mode.
                    if(NpcApi.config.debug())
                        e.printStackTrace();
                    return false;
                }
            }).collect(Collectors.toMap(e -> namespacedKey.getKey() + "-" + e.getKey(), e -> e.getValue().getAsDouble()));

            // For key "shop" with payload {"amount": 3, "name": "x"}, data becomes
            // {"shop-amount"=3.0}, because "x" fails getAsDouble. Then executeWaitData receives
            // the player, "shop" and that map. Object keys are unique, so toMap meets no duplicate
            // keys.
            WaitActionOption.executeWaitData(player, namespacedKey.getKey(), data);
        };
    }
}
