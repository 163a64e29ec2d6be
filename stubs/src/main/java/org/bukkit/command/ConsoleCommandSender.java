// Part of the stand-in for the Minecraft server: the server console as a command sender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender
{
}
