/*
 * Defines the click action used as an NPC's death action. It copies the parent's actions into an
 * instance of its own type. It reads running players from the death action set on the event NPC's
 * combat manager, and it offers no custom item.
 */
package de.prinevex.npc.plugin.objects;

import com.google.gson.annotations.JsonAdapter;

import de.prinevex.npc.api.events.NpcInteractEvent;
import de.prinevex.npc.api.interfaces.NpcClickAction;
import de.prinevex.npc.api.objects.NPC;

import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Click action used as an NPC's death action.
 * Takes its running players from the combat manager's death action and has no custom item.
 */
@JsonAdapter(NpcClickActionImpl.JsonFactory.class)
public class NpcDeathActionImpl extends NpcClickActionImpl
{
    @Override public @Nullable Map<UUID, Long> getRunningPlayers(@NotNull NpcInteractEvent event)
    {
        // Uses the running-player map of the death action set on the clicked NPC's combat manager,
        // not of this instance. It returns null when that action is not a NpcDeathActionImpl.
        return event.getNpc().getCombatManager().getDeathAction() instanceof NpcDeathActionImpl impl
               ? impl.runningPlayers
               : null;
    }

    @Override
    public NpcClickAction copy()
    {
        NpcDeathActionImpl copy = new NpcDeathActionImpl();
        // Only the action list is taken from the parent copy, so the result keeps this subclass
        // type rather than a plain NpcClickActionImpl.
        copy.actions.addAll(((NpcClickActionImpl) super.copy()).actions);
        return copy;
    }

    @Override protected @Nullable BiFunction<Player, NPC, ItemStack> getCustomItem()
    {
        return null;
    }
}
