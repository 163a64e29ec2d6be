// Part of the stand-in for the Minecraft server: the options of a configuration.
package org.bukkit.configuration;

public class ConfigurationOptions
{
    private final Configuration configuration;
    private char pathSeparator = '.';
    private boolean copyDefaults;

    protected ConfigurationOptions(Configuration configuration)
    {
        this.configuration = configuration;
    }

    public Configuration configuration()
    {
        return configuration;
    }

    public char pathSeparator()
    {
        return pathSeparator;
    }

    public ConfigurationOptions pathSeparator(char value)
    {
        pathSeparator = value;
        return this;
    }

    /** With copyDefaults, the defaults count as set values (getKeys, isSet, saving). */
    public boolean copyDefaults()
    {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value)
    {
        copyDefaults = value;
        return this;
    }
}
