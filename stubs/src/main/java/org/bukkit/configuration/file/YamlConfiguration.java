// Part of the stand-in for the Minecraft server: a configuration in YAML, read and written with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Sections are written as nested maps; a ConfigurationSerializable is written as a map whose "=="
 * entry names its class, and such maps are turned back into objects on loading.
 */
public class YamlConfiguration extends FileConfiguration
{
    @Override
    public String saveToString()
    {
        // The indent is fixed at two spaces and no header or comments are written, whereas Bukkit
        // takes the indent from options() and writes the header and any comments kept for the
        // paths.
        DumperOptions options = new DumperOptions();
        options.setIndent(2);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setWidth(Integer.MAX_VALUE);
        Map<?, ?> values = (Map<?, ?>) toPlain(this);
        return values.isEmpty() ? "" : new Yaml(new Representer(options), options).dump(values);
    }

    private static Object toPlain(Object value)
    {
        if(value instanceof ConfigurationSection section)
            return toPlain(section.getValues(false));
        if(value instanceof ConfigurationSerializable serializable)
        {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(serializable.getClass()));
            result.putAll((Map<String, Object>) toPlain(serializable.serialize()));
            return result;
        }
        if(value instanceof Map<?, ?> map)
        {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, child) -> result.put(String.valueOf(key), toPlain(child)));
            return result;
        }
        if(value instanceof Collection<?> collection)
            return new ArrayList<>(collection.stream().map(YamlConfiguration::toPlain).toList());
        return value;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException
    {
        Object input;
        try
        {
            // Comments and the header in the text are not kept, whereas Bukkit reads them into the
            // configuration so that a later save writes them back.
            input = fromPlain(new Yaml(new SafeConstructor(new LoaderOptions())).load(contents));
        } catch(YAMLException | IllegalArgumentException e)
        {
            throw new InvalidConfigurationException(e);
        }
        if(input != null && !(input instanceof Map))
            throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if(input != null)
            fill((Map<?, ?>) input, this);
    }

    private static Object fromPlain(Object value)
    {
        if(value instanceof Map<?, ?> map)
        {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, child) -> result.put(String.valueOf(key), fromPlain(child)));
            return result.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY) ? ConfigurationSerialization.deserializeObject(result) : result;
        }
        if(value instanceof List<?> list)
            return new ArrayList<>(list.stream().map(YamlConfiguration::fromPlain).toList());
        return value;
    }

    private static void fill(Map<?, ?> input, ConfigurationSection section)
    {
        input.forEach((key, value) ->
        {
            if(value instanceof Map<?, ?> child)
                fill(child, section.createSection(key.toString()));
            else
                section.set(key.toString(), value);
        });
    }

    /** An empty configuration when the file is missing; a file that cannot be read is logged. */
    public static YamlConfiguration loadConfiguration(File file)
    {
        YamlConfiguration config = new YamlConfiguration();
        try
        {
            config.load(file);
        } catch(FileNotFoundException ignored)
        {
        } catch(IOException | InvalidConfigurationException e)
        {
            logger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader)
    {
        YamlConfiguration config = new YamlConfiguration();
        try
        {
            config.load(reader);
        } catch(IOException | InvalidConfigurationException e)
        {
            logger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    private static Logger logger()
    {
        // When no server is set, the stub logs to a logger named after this class; in Bukkit
        // itself, Bukkit.getLogger always goes through the server.
        return Bukkit.getServer() != null ? Bukkit.getLogger() : Logger.getLogger(YamlConfiguration.class.getName());
    }
}
