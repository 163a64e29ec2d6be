// Part of the stand-in for the Minecraft server: tells listeners that a conversation ended.
package org.bukkit.conversations;

import java.util.EventObject;

public class ConversationAbandonedEvent extends EventObject
{
    private final ConversationContext context;
    private final ConversationCanceller canceller;

    public ConversationAbandonedEvent(Conversation conversation)
    {
        this(conversation, null);
    }

    public ConversationAbandonedEvent(Conversation conversation, ConversationCanceller canceller)
    {
        super(conversation);
        this.context = conversation.getContext();
        this.canceller = canceller;
    }

    /** The canceller that ended the conversation, or null when it ran to its end. */
    public ConversationCanceller getCanceller()
    {
        return canceller;
    }

    public ConversationContext getContext()
    {
        return context;
    }

    public boolean gracefulExit()
    {
        return canceller == null;
    }
}
