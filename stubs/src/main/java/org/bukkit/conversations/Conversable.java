// Part of the stand-in for the Minecraft server: someone who can take part in conversations.
package org.bukkit.conversations;

public interface Conversable
{
    boolean isConversing();

    /** Hands chat input to the active conversation. */
    void acceptConversationInput(String input);

    /** Queues the conversation; it starts when no other conversation is ahead of it. */
    boolean beginConversation(Conversation conversation);

    void abandonConversation(Conversation conversation);

    void abandonConversation(Conversation conversation, ConversationAbandonedEvent details);

    /** A message that is not held back by a modal conversation. */
    void sendRawMessage(String message);
}
