/*
 * Builds Bukkit chat-input conversations that record themselves in a shared map of active
 * conversations keyed by player id: begin adds the entry and abandon removes it. Other handlers
 * check this map to see whether a player is answering a prompt. The builder methods set the same
 * base factory fields but return this type for chaining, and buildConversation copies those
 * settings into each new conversation. A dedicated canceller marks abandonment caused by a plugin
 * reload, which suppresses the abandon listeners and tells the player why input ended.
 */
package de.prinevex.npc.plugin.manager;

import de.prinevex.npc.plugin.utils.Prefix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.conversations.Conversable;
import org.bukkit.conversations.Conversation;
import org.bukkit.conversations.ConversationAbandonedEvent;
import org.bukkit.conversations.ConversationAbandonedListener;
import org.bukkit.conversations.ConversationCanceller;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.ConversationFactory;
import org.bukkit.conversations.ConversationPrefix;
import org.bukkit.conversations.ExactMatchConversationCanceller;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.MessagePrompt;
import org.bukkit.conversations.Prompt;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConversationManager extends ConversationFactory
{
	/**
	 * Only players get entries. There is at most one entry per player, so beginning a second
	 * conversation replaces the first.
	 */
	public static final Map<UUID, Conversation> activeConversations = new HashMap<>();

	public ConversationManager(@NotNull Plugin plugin)
	{
		super(plugin);
	}

	@Override
	public @NotNull ConversationManager withModality(boolean modal)
	{
		this.isModal = modal;
		return this;
	}

	@Override
	public @NotNull ConversationManager withLocalEcho(boolean localEchoEnabled)
	{
		this.localEchoEnabled = localEchoEnabled;
		return this;
	}

	@Override
	public @NotNull ConversationManager withPrefix(@NotNull ConversationPrefix prefix)
	{
		this.prefix = prefix;
		return this;
	}

	@Override
	public @NotNull ConversationManager withTimeout(int timeoutSeconds)
	{
		// A timeout of zero or less adds no inactivity canceller, so withTimeout(0) changes
		// nothing.
		if (timeoutSeconds <= 0) {
			return this;
		}
		return withConversationCanceller(new InactivityConversationCanceller(this.plugin, timeoutSeconds));
	}

	@Override
	public @NotNull ConversationManager withFirstPrompt(@Nullable Prompt firstPrompt)
	{
		this.firstPrompt = firstPrompt;
		return this;
	}

	@Override
	public @NotNull ConversationManager withInitialSessionData(@NotNull Map<Object, Object> initialSessionData)
	{
		this.initialSessionData = initialSessionData;
		return this;
	}

	@Override
	public @NotNull ConversationManager withEscapeSequence(@NotNull String escapeSequence)
	{
		// The escape text becomes an exact-match canceller in the same list as any other
		// cancellers.
		return withConversationCanceller(new ExactMatchConversationCanceller(escapeSequence));
	}

	@Override
	public @NotNull ConversationManager withConversationCanceller(@NotNull ConversationCanceller canceller)
	{
		// Cancellers accumulate, so calling this twice adds two.
		this.cancellers.add(canceller);
		return this;
	}

	@Override
	public @NotNull ConversationManager thatExcludesNonPlayersWithMessage(@Nullable String playerOnlyMessage)
	{
		this.playerOnlyMessage = playerOnlyMessage;
		return this;
	}

	@Override
	public @NotNull ConversationManager addConversationAbandonedListener(@NotNull ConversationAbandonedListener listener)
	{
		this.abandonedListeners.add(listener);
		return this;
	}

	@Override
	public @NotNull MyConversation buildConversation(@NotNull Conversable forWhom)
	{
		// When a player-only message is set, a non-player gets a conversation that shows only that
		// message and then ends.
		if (this.playerOnlyMessage != null && !(forWhom instanceof Player))
			return new MyConversation(this.plugin, forWhom, new NotPlayerMessagePrompt());

		// Each conversation gets its own copy, so session values written in one conversation do
		// not appear in the next.
		Map<Object, Object> copiedInitialSessionData = new HashMap<>(initialSessionData);

		MyConversation conversation = new MyConversation(this.plugin, forWhom, this.firstPrompt, copiedInitialSessionData);
		conversation.setModal(this.isModal);
		conversation.setLocalEchoEnabled(this.localEchoEnabled);
		conversation.setPrefix(this.prefix);
		// Cloning gives every conversation its own canceller instance, since
		// addConversationCanceller binds each canceller to one conversation.
		for (ConversationCanceller canceller : this.cancellers)
			conversation.addConversationCanceller(canceller.clone());

		// Abandon listeners are not cloned; the same instances are shared across conversations.
		for (ConversationAbandonedListener abandonedListener : this.abandonedListeners)
			conversation.addConversationAbandonedListener(abandonedListener);

		return conversation;
	}

	public static class MyConversation extends Conversation
	{

		public MyConversation(@Nullable Plugin plugin, @NotNull Conversable forWhom, @Nullable Prompt firstPrompt)
		{
			super(plugin, forWhom, firstPrompt);
		}

		public MyConversation(@Nullable Plugin plugin, @NotNull Conversable forWhom, @Nullable Prompt firstPrompt, @NotNull Map<Object, Object> initialSessionData)
		{
			super(plugin, forWhom, firstPrompt, initialSessionData);
		}

		void setModal(boolean modal)
		{
			this.modal = modal;
		}

		void setPrefix(@NotNull ConversationPrefix prefix)
		{
			this.prefix = prefix;
		}

		/**
		 * The canceller is bound before it is added, so it can refer to this conversation when it
		 * later checks input.
		 */
		void addConversationCanceller(@NotNull ConversationCanceller canceller)
		{
			canceller.setConversation(this);
			this.cancellers.add(canceller);
		}

		@Override
		public synchronized void abandon(@NotNull ConversationAbandonedEvent details)
		{
			// The map entry is removed before the base abandon runs, so abandon listeners already
			// see the player as absent from the map.
			if (details.getContext().getForWhom() instanceof Player player)
				activeConversations.remove(player.getUniqueId());

			if (details.getCanceller() instanceof PluginReloadCanceller)
			{
				// Clearing the listeners first means none of them run for a reload-caused abandon;
				// the player gets only the cancellation notice.
				this.abandonedListeners.clear();
				this.context.getForWhom().sendRawMessage(Prefix.PREFIX + ChatColor.RED + "Input cancelled due to a plugin reload!");
			}

			super.abandon(details);
		}

		@Override
		public void begin()
		{
			// The entry is registered before super.begin, so it exists by the time the first
			// prompt is shown.
			if (this.context.getForWhom() instanceof Player player)
				activeConversations.put(player.getUniqueId(), this);
			super.begin();
		}
	}

	/**
	 * Never cancels on input and keeps no conversation. It acts as a marker that abandon checks
	 * for when the abandon event names it as the canceller.
	 */
	public static class PluginReloadCanceller implements ConversationCanceller
	{

		@Override
		public void setConversation(@NotNull Conversation conversation)
		{

		}

		@Override
		public boolean cancelBasedOnInput(@NotNull ConversationContext context, @NotNull String input)
		{
			return false;
		}

		@Override
		public @NotNull ConversationCanceller clone()
		{
			return null;
		}
	}

	private class NotPlayerMessagePrompt extends MessagePrompt
	{
		public @NotNull String getPromptText(@NotNull ConversationContext context)
		{
			// Shows the factory's player-only message; the next prompt then ends the conversation
			// at once.
			return ConversationManager.this.playerOnlyMessage;
		}

		@Nullable
		protected Prompt getNextPrompt(@NotNull ConversationContext context)
		{
			return END_OF_CONVERSATION;
		}
	}
}
