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
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader
{
    private JavaPluginLoader()
    {
    }

    /**
     * Reads plugin.yml, loads the main class in a class loader whose parent is the server's and that
     * also finds the classes of the other plugins, and creates it with the data folder pluginsFolder/<name>.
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
            URLClassLoader loader = new PluginClassLoader(file.toURI().toURL(), server);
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

    /**
     * Finds a class in its plugin's file, else in those of the server's other plugins, as a server's plugin class loaders do.
     */
    private static final class PluginClassLoader extends URLClassLoader
    {
        private final Server server;

        private PluginClassLoader(URL url, Server server)
        {
            super(new URL[]{url}, server.getClass().getClassLoader());
            this.server = server;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException
        {
            try
            {
                return findOwnClass(name);
            } catch(ClassNotFoundException e)
            {
                for(Plugin plugin : server.getPluginManager().getPlugins())
                    if(((JavaPlugin) plugin).getClassLoader() instanceof PluginClassLoader other && other != this)
                        try
                        {
                            return other.findOwnClass(name);
                        } catch(ClassNotFoundException ignored)
                        {
                        }
                throw e;
            }
        }

        private Class<?> findOwnClass(String name) throws ClassNotFoundException
        {
            synchronized(getClassLoadingLock(name))
            {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }
}
