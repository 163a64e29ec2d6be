// Part of the stand-in for the Minecraft server: the contents of a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile
{
    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final String website;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream)
    {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // Throws IllegalArgumentException here, unlike Bukkit, which throws its checked
        // InvalidDescriptionException and also rejects names with characters other than letters,
        // digits, spaces, underscores, dots and hyphens.
        if(!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null || map.get("version") == null)
            throw new IllegalArgumentException("plugin.yml needs name, main and version");
        // The name is kept as written, unlike Bukkit, which turns its spaces into underscores.
        name = map.get("name").toString();
        main = map.get("main").toString();
        version = map.get("version").toString();
        description = map.get("description") == null ? null : map.get("description").toString();
        website = map.get("website") == null ? null : map.get("website").toString();
        if(map.get("author") != null)
            authors.add(map.get("author").toString());
        if(map.get("authors") instanceof List<?> list)
            list.forEach(author -> authors.add(String.valueOf(author)));
        if(map.get("commands") instanceof Map<?, ?> commandMap)
            commandMap.forEach((command, properties) -> commands.put(String.valueOf(command), properties instanceof Map<?, ?> p ? (Map<String, Object>) p : Map.of()));
    }

    public String getName()
    {
        return name;
    }

    public String getMain()
    {
        return main;
    }

    public String getVersion()
    {
        return version;
    }

    public String getDescription()
    {
        return description;
    }

    public String getWebsite()
    {
        return website;
    }

    public List<String> getAuthors()
    {
        return authors;
    }

    /** Command name to its properties (aliases, permission, ...). */
    public Map<String, Map<String, Object>> getCommands()
    {
        return commands;
    }

    public String getFullName()
    {
        return name + " v" + version;
    }
}
