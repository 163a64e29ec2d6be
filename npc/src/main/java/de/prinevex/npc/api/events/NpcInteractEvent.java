package de.prinevex.npc.api.events;

import de.prinevex.npc.api.enums.ClickActionType;
import de.prinevex.npc.api.objects.NPC;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired on the main thread when a player clicks an NPC. Unless it is cancelled, the NPC's click
 * action runs afterwards. Click actions also receive it as their context, so every value may be
 * null when it is built for that purpose only.
 */
public class NpcInteractEvent extends Event implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final NPC npc;
    private final ClickActionType action;
    private boolean cancelled;

    /**
     * Creates the event.
     *
     * @param player the clicking player
     * @param npc    the clicked NPC
     * @param action the kind of click
     */
    public NpcInteractEvent(@Nullable Player player, @Nullable NPC npc, @Nullable ClickActionType action)
    {
        this.player = player;
        this.npc = npc;
        this.action = action;
    }

    /**
     * Gets the player who clicked.
     *
     * @return the player
     */
    public Player getPlayer()
    {
        return player;
    }

    /**
     * Gets the NPC that was clicked.
     *
     * @return the NPC
     */
    public NPC getNpc()
    {
        return npc;
    }

    /**
     * Gets the kind of click.
     *
     * @return the click type
     */
    public ClickActionType getAction()
    {
        return action;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel)
    {
        this.cancelled = cancel;
    }

    @Override
    @NotNull
    public HandlerList getHandlers()
    {
        return HANDLERS;
    }

    /**
     * Gets the handler list of this event type.
     *
     * @return the handler list
     */
    @NotNull
    public static HandlerList getHandlerList()
    {
        return HANDLERS;
    }
}
