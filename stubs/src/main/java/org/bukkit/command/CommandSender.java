// Part of the stand-in for the Minecraft server: anyone who can run commands and receive messages.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible
{
    void sendMessage(String message);

    String getName();

    Spigot spigot();

    /** Component messages; each sender kind overrides what it can show. */
    class Spigot
    {
        public void sendMessage(BaseComponent component)
        {
            sendMessage(new BaseComponent[]{component});
        }

        public void sendMessage(BaseComponent... components)
        {
            throw new UnsupportedOperationException("This sender cannot receive components");
        }
    }
}
