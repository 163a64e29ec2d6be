// Part of the stand-in for the Minecraft server: a configuration text that cannot be read.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception
{
    public InvalidConfigurationException(String message)
    {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause)
    {
        super(cause);
    }
}
