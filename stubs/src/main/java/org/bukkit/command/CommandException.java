// Part of the stand-in for the Minecraft server: thrown when a command fails while it runs.
package org.bukkit.command;

public class CommandException extends RuntimeException
{
    public CommandException(String message)
    {
        super(message);
    }

    public CommandException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
