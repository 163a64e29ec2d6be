package de.prinevex.caller;

import de.prinevex.npc.api.manager.NpcManager;
import de.prinevex.npc.api.objects.NPC;

import java.io.IOException;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plug-in that depends on NPC and uses its API; the tests load it beside NPC.jar.
 */
public class CallerPlugin extends JavaPlugin
{
    /**
     * Gives an NPC a goal of this plug-in's own class and saves the NPC.
     *
     * @param uuid the UUID of the NPC
     * @throws IOException if the NPC cannot be saved
     */
    public void addGoal(UUID uuid) throws IOException
    {
        NPC npc = NpcManager.fromUUID(uuid).orElseThrow();
        npc.getGoalSelector().addGoal(new GreetGoal());
        npc.save();
    }
}
