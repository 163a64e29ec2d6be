// Part of the stand-in for the Minecraft server: the text put before every conversation message.
package org.bukkit.conversations;

public interface ConversationPrefix
{
    String getPrefix(ConversationContext context);
}
