// Part of the stand-in for the Minecraft server: ends a conversation when the input is the escape sequence.
package org.bukkit.conversations;

public class ExactMatchConversationCanceller implements ConversationCanceller
{
    private final String escapeSequence;

    public ExactMatchConversationCanceller(String escapeSequence)
    {
        this.escapeSequence = escapeSequence;
    }

    @Override
    public void setConversation(Conversation conversation)
    {
    }

    @Override
    public boolean cancelBasedOnInput(ConversationContext context, String input)
    {
        return input.equals(escapeSequence);
    }

    @Override
    public ConversationCanceller clone()
    {
        return new ExactMatchConversationCanceller(escapeSequence);
    }
}
