/*
 * Selects NPCs from the manager's list using selector criteria, some of which depend on an origin
 * location and a "self" NPC. withContext copies the selector with that context, and findNpcs
 * applies its steps in order: name or UUID match, distance range, custom predicates, an optional
 * nearest-first sort, an optional shuffle, and then a result limit. Without an origin, distance
 * filtering and nearest sorting are skipped.
 */
package de.prinevex.npc.plugin.commands.selector;

import de.prinevex.npc.api.manager.NpcManager;
import de.prinevex.npc.api.objects.NPC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bukkit.Location;

public record NpcSelector(boolean allMatches, boolean selfOnly, boolean nearestOnly, boolean randomOnly,
                          String npcName, Double minDistance, Double maxDistance, Integer maxResults,
                          List<Predicate<NPC>> predicates,
                          Location origin, NPC selfNpc)
{
    public NpcSelector withContext(Location origin, NPC selfNpc)
    {
        return new NpcSelector(allMatches, selfOnly, nearestOnly, randomOnly, npcName, minDistance, maxDistance,
                maxResults, predicates, origin, selfNpc);
    }

    public List<NPC> findNpcs()
    {
        // In self mode only the predicates are checked, so the result is either empty or just the
        // self NPC, whatever the other criteria say.
        if(selfOnly)
        {
            if(selfNpc == null)
                return Collections.emptyList();
            for(Predicate<NPC> predicate : predicates)
            {
                if(!predicate.test(selfNpc))
                    return Collections.emptyList();
            }
            return List.of(selfNpc);
        }

        Stream<NPC> stream = NpcManager.getList().stream();

        if(npcName != null)
        {
            try
            {
                // Match by UUID if the name parses as one, otherwise by name
                UUID uuid = UUID.fromString(npcName);
                stream = stream.filter(npc -> npc.getUUID().equals(uuid));
            }
            catch(IllegalArgumentException ignored)
            {
                stream = stream.filter(npc -> npc.getName().toLegacyNoColor(false).equalsIgnoreCase(npcName));
            }
        }

        if(origin != null && (minDistance != null || maxDistance != null))
        {
            // Squared distances avoid square roots: a maxDistance of 5 keeps an NPC at distSq 25
            // but not at 25.01, and a missing bound becomes 0 or Double.MAX_VALUE.
            double minSq = minDistance != null ? minDistance * minDistance : 0;
            double maxSq = maxDistance != null ? maxDistance * maxDistance : Double.MAX_VALUE;
            stream = stream.filter(npc -> {
                // Bukkit's distanceSquared throws for locations in different worlds, so those NPCs
                // are dropped before measuring.
                if(!Objects.equals(npc.getLocation().getWorld(), origin.getWorld()))
                    return false;
                double distSq = npc.getLocation().distanceSquared(origin);
                return distSq >= minSq && distSq <= maxSq;
            });
        }

        for(Predicate<NPC> predicate : predicates)
            stream = stream.filter(predicate);

        List<NPC> candidates;
        if(origin != null && nearestOnly)
        {
            candidates = new ArrayList<>(stream
                    .filter(npc -> Objects.equals(npc.getLocation().getWorld(), origin.getWorld()))
                    .toList());
            candidates.sort(Comparator.comparingDouble(npc -> npc.getLocation().distanceSquared(origin)));
        }
        else
        {
            candidates = new ArrayList<>(stream.toList());
        }

        // Shuffling runs after the nearest sort, so using both loses the distance order.
        if(randomOnly)
            Collections.shuffle(candidates);

        // maxResults takes precedence over allMatches. For example, with 4 candidates and neither
        // set, only the first candidate is returned, which is the nearest one if the list was
        // sorted.
        int limit = maxResults != null ? maxResults : (allMatches ? candidates.size() : 1);
        return candidates.stream().limit(limit).toList();
    }
}
