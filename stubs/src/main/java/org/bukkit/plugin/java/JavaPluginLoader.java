// Part of the stand-in for the Minecraft server: creates a plugin from its jar or class folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader
{
    private JavaPluginLoader()
    {
    }

    /**
     * Reads plugin.yml, loads the main class in a class loader whose parent is the server's and
     * creates it with the data folder pluginsFolder/<name>.
     */
    public static JavaPlugin loadPlugin(File file, Server server, File pluginsFolder)
    {
        PluginDescriptionFile description;
        try
        {
            if(file.isDirectory())
            {
                try(InputStream in = Files.newInputStream(new File(file, "plugin.yml").toPath()))
                {
                    description = new PluginDescriptionFile(in);
                }
            } else
            {
                try(JarFile jar = new JarFile(file); InputStream in = jar.getInputStream(jar.getJarEntry("plugin.yml")))
                {
                    description = new PluginDescriptionFile(in);
                }
            }
        } catch(IOException | NullPointerException e)
        {
            throw new IllegalArgumentException("Cannot read plugin.yml of " + file, e);
        }
        try
        {
            URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, server.getClass().getClassLoader());
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            JavaPlugin plugin = main.getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(pluginsFolder, description.getName()), file, loader);
            return plugin;
        } catch(ReflectiveOperationException | IOException | ClassCastException e)
        {
            throw new IllegalArgumentException("Cannot load the main class " + description.getMain() + " of " + file, e);
        }
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled)
    {
        plugin.setEnabled(enabled);
    }
}
