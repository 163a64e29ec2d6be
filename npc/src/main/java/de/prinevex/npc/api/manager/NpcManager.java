package de.prinevex.npc.api.manager;

import de.prinevex.npc.api.objects.NPC;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the saved NPCs: those loaded from their files when the API starts and those saved since.
 */
public final class NpcManager
{
    /**
     * The files under the NPC folder that failed to load, by file name, with their failure.
     */
    public static final Map<String, Exception> loadExceptions = new ConcurrentHashMap<>();

    private static final List<NPC> NPCS = new CopyOnWriteArrayList<>();

    private NpcManager()
    {
    }

    /**
     * Gets the saved NPCs.
     *
     * @return the NPCs, not to be changed
     */
    @NotNull
    public static List<NPC> getList()
    {
        return Collections.unmodifiableList(NPCS);
    }

    /**
     * Finds the NPC with the given UUID.
     *
     * @param uuid the UUID
     * @return the NPC, if there is one
     */
    @NotNull
    public static Optional<NPC> fromUUID(@NotNull UUID uuid)
    {
        return NPCS.stream().filter(npc -> npc.getUUID().equals(uuid)).findFirst();
    }

    /**
     * Finds the NPC whose entity has the given ID.
     *
     * @param entityId the entity ID
     * @return the NPC, if there is one
     */
    @NotNull
    public static Optional<NPC> fromEntityId(int entityId)
    {
        return NPCS.stream().filter(npc -> npc.entity != null && npc.entity.getId() == entityId).findFirst();
    }

    /**
     * Lists a saved NPC and starts its goals. An NPC already listed is kept once.
     *
     * @param npc the NPC
     */
    public static void add(@NotNull NPC npc)
    {
        if(NPCS.contains(npc))
            return;
        NPCS.add(npc);
        npc.getGoalSelector().start();
    }

    /**
     * Removes an NPC from the list.
     *
     * @param npc the NPC
     */
    public static void remove(@NotNull NPC npc)
    {
        NPCS.remove(npc);
    }

    /**
     * Loads every file in the folder as an NPC. The failure of each file that does not load is
     * kept in {@link #loadExceptions} under the file's name.
     *
     * @param folder the NPC folder
     */
    public static void loadAll(@NotNull File folder)
    {
        loadExceptions.clear();
        File[] files = folder.listFiles(File::isFile);
        if(files == null)
            return;
        for(File file : files)
        {
            try
            {
                add(NPC.load(file));
            }
            catch(Exception e)
            {
                loadExceptions.put(file.getName(), e);
            }
        }
    }

    /**
     * Stops the goals of every NPC and empties the list.
     */
    public static void clear()
    {
        NPCS.forEach(npc -> npc.getGoalSelector().stop());
        NPCS.clear();
    }
}
