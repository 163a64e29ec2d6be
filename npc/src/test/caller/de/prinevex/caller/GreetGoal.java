package de.prinevex.caller;

import de.prinevex.npc.api.ai.Goal;
import de.prinevex.npc.api.objects.NPC;

import org.bukkit.Bukkit;

/**
 * A goal that greets everyone when it starts.
 */
public class GreetGoal extends Goal
{
    public GreetGoal()
    {
        super(Priority.ALWAYS);
    }

    @Override
    public void start(NPC npc)
    {
        Bukkit.broadcastMessage("Greetings from " + npc.getUUID());
    }
}
