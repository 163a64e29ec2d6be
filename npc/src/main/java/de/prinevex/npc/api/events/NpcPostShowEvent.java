package de.prinevex.npc.api.events;

import de.prinevex.npc.api.objects.NPC;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after an NPC was sent to a player.
 */
public class NpcPostShowEvent extends Event
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final NPC npc;
    private final boolean wasViewer;

    /**
     * Creates the event.
     *
     * @param player    the player the NPC was shown to
     * @param npc       the NPC
     * @param wasViewer whether the player already saw the NPC before, as on a reload
     */
    public NpcPostShowEvent(@NotNull Player player, @NotNull NPC npc, boolean wasViewer)
    {
        this.player = player;
        this.npc = npc;
        this.wasViewer = wasViewer;
    }

    /**
     * Gets the player the NPC was shown to.
     *
     * @return the player
     */
    @NotNull
    public Player getPlayer()
    {
        return player;
    }

    /**
     * Gets the NPC that was shown.
     *
     * @return the NPC
     */
    @NotNull
    public NPC getNpc()
    {
        return npc;
    }

    /**
     * Tells whether the player already was a viewer before this show.
     *
     * @return true if the NPC was only shown again
     */
    public boolean wasViewer()
    {
        return wasViewer;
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
