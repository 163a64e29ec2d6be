// Part of the stand-in for the Minecraft server: a chain of prompts answered through chat.
package org.bukkit.conversations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * begin queues the conversation at its Conversable, which shows the first prompt when it is the
 * conversation's turn. Each input goes to the cancellers first and then to the current prompt; a
 * null next prompt ends the conversation gracefully.
 */
public class Conversation
{
    private final Prompt firstPrompt;
    private boolean abandoned;
    protected Prompt currentPrompt;
    protected ConversationContext context;
    protected boolean modal;
    protected boolean localEchoEnabled;
    protected ConversationPrefix prefix;
    protected List<ConversationCanceller> cancellers;
    protected List<ConversationAbandonedListener> abandonedListeners;

    public Conversation(Plugin plugin, Conversable forWhom, Prompt firstPrompt)
    {
        this(plugin, forWhom, firstPrompt, new HashMap<>());
    }

    public Conversation(Plugin plugin, Conversable forWhom, Prompt firstPrompt, Map<Object, Object> initialSessionData)
    {
        this.firstPrompt = firstPrompt;
        this.context = new ConversationContext(plugin, forWhom, initialSessionData);
        this.modal = true;
        this.localEchoEnabled = true;
        this.prefix = context -> "";
        this.cancellers = new ArrayList<>();
        this.abandonedListeners = new ArrayList<>();
    }

    public Conversable getForWhom()
    {
        return context.getForWhom();
    }

    /** A modal conversation holds back other chat messages to its Conversable. */
    public boolean isModal()
    {
        return modal;
    }

    void setModal(boolean modal)
    {
        this.modal = modal;
    }

    public boolean isLocalEchoEnabled()
    {
        return localEchoEnabled;
    }

    public void setLocalEchoEnabled(boolean localEchoEnabled)
    {
        this.localEchoEnabled = localEchoEnabled;
    }

    public ConversationPrefix getPrefix()
    {
        return prefix;
    }

    void setPrefix(ConversationPrefix prefix)
    {
        this.prefix = prefix;
    }

    void addConversationCanceller(ConversationCanceller canceller)
    {
        canceller.setConversation(this);
        cancellers.add(canceller);
    }

    public List<ConversationCanceller> getCancellers()
    {
        return cancellers;
    }

    public ConversationContext getContext()
    {
        return context;
    }

    public ConversationState getState()
    {
        return currentPrompt != null ? ConversationState.STARTED : abandoned ? ConversationState.ABANDONED : ConversationState.UNSTARTED;
    }

    public void begin()
    {
        if(currentPrompt == null)
        {
            abandoned = false;
            currentPrompt = firstPrompt;
            context.getForWhom().beginConversation(this);
        }
    }

    public void acceptInput(String input)
    {
        if(currentPrompt == null)
            return;
        if(localEchoEnabled)
            context.getForWhom().sendRawMessage(prefix.getPrefix(context) + input);
        for(ConversationCanceller canceller : new ArrayList<>(cancellers))
        {
            if(canceller.cancelBasedOnInput(context, input))
            {
                abandon(new ConversationAbandonedEvent(this, canceller));
                return;
            }
        }
        currentPrompt = currentPrompt.acceptInput(context, input);
        outputNextPrompt();
    }

    public synchronized void addConversationAbandonedListener(ConversationAbandonedListener listener)
    {
        abandonedListeners.add(listener);
    }

    public synchronized void removeConversationAbandonedListener(ConversationAbandonedListener listener)
    {
        abandonedListeners.remove(listener);
    }

    /** Ends the conversation as abandoned by code (not a graceful exit). */
    public void abandon()
    {
        abandon(new ConversationAbandonedEvent(this, new ManuallyAbandonedConversationCanceller()));
    }

    /** Only the first call counts: it leaves the Conversable and then tells the listeners. */
    public synchronized void abandon(ConversationAbandonedEvent details)
    {
        if(abandoned)
            return;
        abandoned = true;
        currentPrompt = null;
        context.getForWhom().abandonConversation(this, details);
        for(ConversationAbandonedListener listener : new ArrayList<>(abandonedListeners))
            listener.conversationAbandoned(details);
    }

    /** Shows the current prompt; prompts that do not wait for input are passed at once. */
    public void outputNextPrompt()
    {
        if(currentPrompt == null)
        {
            abandon(new ConversationAbandonedEvent(this));
            return;
        }
        context.getForWhom().sendRawMessage(prefix.getPrefix(context) + currentPrompt.getPromptText(context));
        if(!currentPrompt.blocksForInput(context))
        {
            currentPrompt = currentPrompt.acceptInput(context, null);
            outputNextPrompt();
        }
    }

    public enum ConversationState
    {
        UNSTARTED, STARTED, ABANDONED
    }
}
