// Part of the stand-in for the Minecraft server: the base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/**
 * Has no getCommand, onCommand or onTabComplete, unlike Bukkit's JavaPlugin.
 */
public abstract class JavaPlugin implements Plugin
{
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private URLClassLoader classLoader;
    private File configFile;
    private FileConfiguration newConfig;
    private Logger logger;
    private boolean isEnabled;

    /** Filled in by the loader right after the main class is created. */
    final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, URLClassLoader classLoader)
    {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.configFile = new File(dataFolder, "config.yml");
        // The log tag is always the plugin name, unlike Bukkit, which uses the prefix from
        // plugin.yml when one is set.
        this.logger = new PluginLogger(description.getName());
    }

    /** Calls onEnable or onDisable when the state changes. */
    final void setEnabled(boolean enabled)
    {
        if(isEnabled == enabled)
            return;
        isEnabled = enabled;
        if(enabled)
            onEnable();
        else
            onDisable();
    }

    @Override
    public final String getName()
    {
        return description.getName();
    }

    @Override
    public final File getDataFolder()
    {
        return dataFolder;
    }

    protected final File getFile()
    {
        return file;
    }

    protected final ClassLoader getClassLoader()
    {
        return classLoader;
    }

    @Override
    public final PluginDescriptionFile getDescription()
    {
        return description;
    }

    @Override
    public final Server getServer()
    {
        return server;
    }

    @Override
    public final boolean isEnabled()
    {
        return isEnabled;
    }

    @Override
    public Logger getLogger()
    {
        return logger;
    }

    @Override
    public FileConfiguration getConfig()
    {
        if(newConfig == null)
            reloadConfig();
        return newConfig;
    }

    /** Reads config.yml from the data folder; the config.yml inside the plugin gives the defaults. */
    @Override
    public void reloadConfig()
    {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if(defaults != null)
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }

    @Override
    public void saveConfig()
    {
        try
        {
            getConfig().save(configFile);
        } catch(IOException e)
        {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    @Override
    public void saveDefaultConfig()
    {
        if(!configFile.exists())
            saveResource("config.yml", false);
    }

    /** Copies a file from inside the plugin into the data folder; an existing file stays unless replace. */
    @Override
    public void saveResource(String resourcePath, boolean replace)
    {
        if(resourcePath == null || resourcePath.isEmpty())
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if(in == null)
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        File outFile = new File(dataFolder, resourcePath);
        try(in)
        {
            if(outFile.exists() && !replace)
            {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            outFile.getParentFile().mkdirs();
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch(IOException e)
        {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    /** A file inside the plugin's jar or folder, or null. */
    @Override
    public InputStream getResource(String filename)
    {
        // The plugin's own files are searched before the parent loader, unlike Bukkit, which calls
        // getResource alone and so lets the parent loader answer first.
        URL url = classLoader.findResource(filename);
        if(url == null)
            url = classLoader.getResource(filename);
        if(url == null)
            return null;
        try
        {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch(IOException e)
        {
            return null;
        }
    }

    @Override
    public void onLoad()
    {
    }

    @Override
    public void onEnable()
    {
    }

    @Override
    public void onDisable()
    {
    }

    @Override
    public String toString()
    {
        return description.getFullName();
    }
}
