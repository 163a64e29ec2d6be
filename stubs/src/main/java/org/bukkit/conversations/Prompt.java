// Part of the stand-in for the Minecraft server: one step of a conversation.
package org.bukkit.conversations;

public interface Prompt extends Cloneable
{
    /** Returned as the next prompt to end the conversation. */
    Prompt END_OF_CONVERSATION = null;

    String getPromptText(ConversationContext context);

    /** False when the prompt moves on without waiting for input (acceptInput gets null). */
    boolean blocksForInput(ConversationContext context);

    Prompt acceptInput(ConversationContext context, String input);
}
