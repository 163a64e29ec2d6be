// Part of the stand-in for the Minecraft server: decides whether a conversation ends early.
package org.bukkit.conversations;

public interface ConversationCanceller extends Cloneable
{
    void setConversation(Conversation conversation);

    /** True ends the conversation before the input reaches the prompt. */
    boolean cancelBasedOnInput(ConversationContext context, String input);

    ConversationCanceller clone();
}
