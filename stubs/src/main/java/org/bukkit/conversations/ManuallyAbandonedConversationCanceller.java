// Part of the stand-in for the Minecraft server: marks a conversation that code abandoned by hand.
package org.bukkit.conversations;

public class ManuallyAbandonedConversationCanceller implements ConversationCanceller
{
    @Override
    public void setConversation(Conversation conversation)
    {
    }

    @Override
    public boolean cancelBasedOnInput(ConversationContext context, String input)
    {
        return false;
    }

    @Override
    public ConversationCanceller clone()
    {
        return new ManuallyAbandonedConversationCanceller();
    }
}
