// Part of the stand-in for the Minecraft server: is told when a conversation ends.
package org.bukkit.conversations;

import java.util.EventListener;

public interface ConversationAbandonedListener extends EventListener
{
    void conversationAbandoned(ConversationAbandonedEvent abandonedEvent);
}
