// Part of the stand-in for the Minecraft server: a prompt that takes any text.
package org.bukkit.conversations;

public abstract class StringPrompt implements Prompt
{
    @Override
    public boolean blocksForInput(ConversationContext context)
    {
        return true;
    }
}
