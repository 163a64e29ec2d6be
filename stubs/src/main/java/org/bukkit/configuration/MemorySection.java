// Part of the stand-in for the Minecraft server: a configuration section kept in a map.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection
{
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** The root section; only a Configuration can be one. */
    protected MemorySection()
    {
        if(!(this instanceof Configuration configuration))
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.root = configuration;
        this.parent = null;
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path)
    {
        this.root = parent.getRoot();
        this.parent = parent;
        this.path = path;
        this.fullPath = parent.getCurrentPath().isEmpty() ? path : parent.getCurrentPath() + separator() + path;
    }

    private char separator()
    {
        return root.options().pathSeparator();
    }

    @Override
    public Set<String> getKeys(boolean deep)
    {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep)
    {
        Map<String, Object> result = new LinkedHashMap<>();
        ConfigurationSection defaults = getDefaultSection();
        if(defaults != null && root.options().copyDefaults())
            result.putAll(defaults.getValues(deep));
        mapChildren(result, this, "", deep);
        return result;
    }

    private void mapChildren(Map<String, Object> output, MemorySection section, String prefix, boolean deep)
    {
        for(Map.Entry<String, Object> entry : section.map.entrySet())
        {
            String key = prefix + entry.getKey();
            output.put(key, entry.getValue());
            if(deep && entry.getValue() instanceof MemorySection child)
                mapChildren(output, child, key + separator(), true);
        }
    }

    @Override
    public boolean contains(String path)
    {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault)
    {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path)
    {
        return root.options().copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public String getCurrentPath()
    {
        return fullPath;
    }

    @Override
    public String getName()
    {
        return path;
    }

    @Override
    public Configuration getRoot()
    {
        return root;
    }

    @Override
    public ConfigurationSection getParent()
    {
        return parent;
    }

    @Override
    public Object get(String path)
    {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def)
    {
        // A null path throws NullPointerException in this stub, where Bukkit throws
        // IllegalArgumentException.
        if(path.isEmpty())
            return this;
        MemorySection section = this;
        int start = 0;
        for(int end; (end = path.indexOf(separator(), start)) != -1; start = end + 1)
        {
            if(!(section.map.get(path.substring(start, end)) instanceof MemorySection child))
                return def;
            section = child;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    /** The value of this path in the root's defaults, or null. */
    protected Object getDefault(String path)
    {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + separator() + path);
    }

    @Override
    public void set(String path, Object value)
    {
        // Bukkit refuses an empty path here with IllegalArgumentException, while this stub stores
        // the value under the empty key.
        MemorySection section = this;
        int start = 0;
        for(int end; (end = path.indexOf(separator(), start)) != -1; start = end + 1)
        {
            String node = path.substring(start, end);
            if(section.map.get(node) instanceof MemorySection child)
                section = child;
            else if(value == null)
                return;
            else
                section = (MemorySection) section.createSection(node);
        }
        String key = path.substring(start);
        if(value == null)
            section.map.remove(key);
        else if(value instanceof ConfigurationSection other)
            section.createSection(key, other.getValues(false));
        else
            section.map.put(key, value);
    }

    @Override
    public ConfigurationSection createSection(String path)
    {
        // Bukkit refuses to create a section at an empty path, while this stub creates a child
        // section named by the empty key.
        MemorySection section = this;
        int start = 0;
        for(int end; (end = path.indexOf(separator(), start)) != -1; start = end + 1)
        {
            String node = path.substring(start, end);
            if(section.map.get(node) instanceof MemorySection child)
                section = child;
            else
                section = (MemorySection) section.createSection(node);
        }
        String key = path.substring(start);
        MemorySection result = new MemorySection(section, key);
        section.map.put(key, result);
        return result;
    }

    /** Nested maps become nested sections. */
    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map)
    {
        ConfigurationSection section = createSection(path);
        for(Map.Entry<?, ?> entry : map.entrySet())
        {
            if(entry.getValue() instanceof Map<?, ?> child)
                section.createSection(entry.getKey().toString(), child);
            else
                section.set(entry.getKey().toString(), entry.getValue());
        }
        return section;
    }

    @Override
    public String getString(String path)
    {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def)
    {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path)
    {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def)
    {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path)
    {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def)
    {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path)
    {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def)
    {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path)
    {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def)
    {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path)
    {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def)
    {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    /** Strings and other scalars of the list, as strings; an empty list when there is none. */
    @Override
    public List<String> getStringList(String path)
    {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if(list != null)
            for(Object element : list)
                if(element instanceof String || element instanceof Number || element instanceof Boolean || element instanceof Character)
                    result.add(String.valueOf(element));
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path)
    {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if(list != null)
            for(Object element : list)
                if(element instanceof Map<?, ?> map)
                    result.add(map);
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path)
    {
        // When the section exists only in the defaults, Bukkit creates an empty section at this
        // path and returns that. This stub returns the defaults' own section instead, so writing
        // to it changes the defaults.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path)
    {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getDefaultSection()
    {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.getConfigurationSection(fullPath);
    }

    @Override
    public void addDefault(String path, Object value)
    {
        root.addDefault(fullPath.isEmpty() ? path : fullPath + separator() + path, value);
    }

    @Override
    public String toString()
    {
        // Bukkit also appends the root's class name as root='...', while this stub prints only the
        // path.
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
