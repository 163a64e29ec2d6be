/*
 * Describes one parsed NPC selector and runs it against every NPC known to NpcManager. withContext
 * returns a copy bound to the caller's origin location and self NPC, which findNpcs needs for
 * distance filters, nearest sorting and self selection. findNpcs applies the filters to a stream
 * in turn, then orders the candidates and cuts the list to a limit.
 */
package de.prinevex.npc.plugin.commands.selector;

import de.prinevex.npc.api.manager.NpcManager;
import de.prinevex.npc.api.objects.NPC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bukkit.Location;

public record NpcSelector(boolean allMatches, boolean selfOnly, boolean nearestOnly, boolean randomOnly, String npcName, Double minDistance,
                          Double maxDistance, Integer maxResults, List<Predicate<NPC>> predicates, Location origin, NPC selfNpc)
{
    public NpcSelector withContext(Location origin, NPC selfNpc)
    {
        return new NpcSelector(allMatches, selfOnly, nearestOnly, randomOnly, npcName, minDistance, maxDistance, maxResults, predicates, origin,
                selfNpc);
    }

    public List<NPC> findNpcs()
    {
        if(selfOnly)
        {
            // Self selection ignores the name, distance and limit fields; only the predicates can
            // reject the self NPC.
            if(selfNpc == null) return Collections.emptyList();
            for(Predicate<NPC> predicate : predicates)
                if(!predicate.test(selfNpc)) return Collections.emptyList();
            return List.of(selfNpc);
        }

        Stream<NPC> stream = NpcManager.getList().stream();

        if(npcName != null)
        {
            // The name may be either a UUID or a display name
            try
            {
                // UUID.fromString throws for text that is not a UUID, which switches to a
                // case-insensitive match on the uncoloured display name.
                UUID uuid = UUID.fromString(npcName);
                stream = stream.filter(npc -> npc.getUUID().equals(uuid));
            }
            catch(IllegalArgumentException e)
            {
                stream = stream.filter(npc -> npc.getName().toLegacyNoColor(false).equalsIgnoreCase(npcName));
            }
        }

        if(origin != null && (minDistance != null || maxDistance != null))
        {
            // Squared bounds avoid square roots; min 2 and max 5 become 4 and 25, and a missing
            // bound becomes 0 or Double.MAX_VALUE.
            double minSq = minDistance != null ? minDistance * minDistance : 0.0;
            double maxSq = maxDistance != null ? maxDistance * maxDistance : Double.MAX_VALUE;
            stream = stream.filter(npc ->
            {
                Location npcLocation = npc.getLocation();
                // Worlds are compared by reference; NPCs in another world or with no world never
                // pass a distance filter.
                if(npcLocation.getWorld() == null || npcLocation.getWorld() != origin.getWorld()) return false;
                double distSq = npcLocation.distanceSquared(origin);
                return distSq >= minSq && distSq <= maxSq;
            });
        }

        for(Predicate<NPC> predicate : predicates)
            stream = stream.filter(predicate);

        List<NPC> candidates = new ArrayList<>(stream.toList());

        if(origin != null && nearestOnly)
            candidates.sort(Comparator.comparingDouble(npc -> npc.getLocation().distanceSquared(origin)));

        // Shuffling after the nearest sort means a random selector discards any distance order.
        if(randomOnly) Collections.shuffle(candidates);

        // Without an explicit limit an all-matches selector returns everything and any other
        // returns one, so a nearest selector with no limit yields only the closest NPC.
        int limit = maxResults != null ? maxResults : (allMatches ? candidates.size() : 1);
        return candidates.stream().limit(limit).toList();
    }
}
