// Part of the stand-in for the Minecraft server: builds conversations with the same settings.
package org.bukkit.conversations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ConversationFactory
{
    protected Plugin plugin;
    protected boolean isModal;
    protected boolean localEchoEnabled;
    protected ConversationPrefix prefix;
    protected Prompt firstPrompt;
    protected Map<Object, Object> initialSessionData;
    protected String playerOnlyMessage;
    protected List<ConversationCanceller> cancellers;
    protected List<ConversationAbandonedListener> abandonedListeners;

    public ConversationFactory(Plugin plugin)
    {
        this.plugin = plugin;
        this.isModal = true;
        this.localEchoEnabled = true;
        this.prefix = context -> "";
        this.firstPrompt = Prompt.END_OF_CONVERSATION;
        this.initialSessionData = new HashMap<>();
        this.cancellers = new ArrayList<>();
        this.abandonedListeners = new ArrayList<>();
    }

    public ConversationFactory withModality(boolean modal)
    {
        isModal = modal;
        return this;
    }

    public ConversationFactory withLocalEcho(boolean localEchoEnabled)
    {
        this.localEchoEnabled = localEchoEnabled;
        return this;
    }

    public ConversationFactory withPrefix(ConversationPrefix prefix)
    {
        this.prefix = prefix;
        return this;
    }

    /** Adds an inactivity canceller with this many seconds. */
    public ConversationFactory withTimeout(int timeoutSeconds)
    {
        return withConversationCanceller(new InactivityConversationCanceller(plugin, timeoutSeconds));
    }

    public ConversationFactory withFirstPrompt(Prompt firstPrompt)
    {
        this.firstPrompt = firstPrompt;
        return this;
    }

    public ConversationFactory withInitialSessionData(Map<Object, Object> initialSessionData)
    {
        this.initialSessionData = initialSessionData;
        return this;
    }

    public ConversationFactory withEscapeSequence(String escapeSequence)
    {
        return withConversationCanceller(new ExactMatchConversationCanceller(escapeSequence));
    }

    public ConversationFactory withConversationCanceller(ConversationCanceller canceller)
    {
        cancellers.add(canceller);
        return this;
    }

    public ConversationFactory thatExcludesNonPlayersWithMessage(String playerOnlyMessage)
    {
        this.playerOnlyMessage = playerOnlyMessage;
        return this;
    }

    public ConversationFactory addConversationAbandonedListener(ConversationAbandonedListener listener)
    {
        abandonedListeners.add(listener);
        return this;
    }

    /** Each conversation gets copies of the session data and cancellers. */
    public Conversation buildConversation(Conversable forWhom)
    {
        if(playerOnlyMessage != null && !(forWhom instanceof Player))
            return new Conversation(plugin, forWhom, new NotPlayerMessagePrompt());
        Conversation conversation = new Conversation(plugin, forWhom, firstPrompt, new HashMap<>(initialSessionData));
        conversation.setModal(isModal);
        conversation.setLocalEchoEnabled(localEchoEnabled);
        conversation.setPrefix(prefix);
        for(ConversationCanceller canceller : cancellers)
            conversation.addConversationCanceller(canceller.clone());
        for(ConversationAbandonedListener listener : abandonedListeners)
            conversation.addConversationAbandonedListener(listener);
        return conversation;
    }

    private class NotPlayerMessagePrompt extends MessagePrompt
    {
        @Override
        public String getPromptText(ConversationContext context)
        {
            return playerOnlyMessage;
        }

        @Override
        protected Prompt getNextPrompt(ConversationContext context)
        {
            return END_OF_CONVERSATION;
        }
    }
}
