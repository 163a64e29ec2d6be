// Part of the stand-in for the Minecraft server: ends a conversation after a time without input.
package org.bukkit.conversations;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * The timer starts when the canceller joins a conversation and restarts on every input. If it runs
 * out before the conversation has started, it waits again.
 */
public class InactivityConversationCanceller implements ConversationCanceller
{
    protected Plugin plugin;
    protected int timeoutSeconds;
    protected Conversation conversation;
    private int taskId = -1;

    public InactivityConversationCanceller(Plugin plugin, int timeoutSeconds)
    {
        this.plugin = plugin;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public void setConversation(Conversation conversation)
    {
        this.conversation = conversation;
        startTimer();
    }

    @Override
    public boolean cancelBasedOnInput(ConversationContext context, String input)
    {
        stopTimer();
        startTimer();
        return false;
    }

    @Override
    public ConversationCanceller clone()
    {
        return new InactivityConversationCanceller(plugin, timeoutSeconds);
    }

    private void startTimer()
    {
        taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () ->
        {
            taskId = -1;
            if(conversation.getState() == Conversation.ConversationState.UNSTARTED)
                startTimer();
            else if(conversation.getState() == Conversation.ConversationState.STARTED)
            {
                cancelling(conversation);
                conversation.abandon(new ConversationAbandonedEvent(conversation, this));
            }
        }, timeoutSeconds * 20L);
    }

    private void stopTimer()
    {
        if(taskId != -1)
            Bukkit.getScheduler().cancelTask(taskId);
        taskId = -1;
    }

    /** Called just before the timeout abandons the conversation. */
    protected void cancelling(Conversation conversation)
    {
    }
}
