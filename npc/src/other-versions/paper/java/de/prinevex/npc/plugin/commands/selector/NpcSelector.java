/*
 * Picks the NPCs a command selector matches: withContext binds a caller location and NPC, then
 * findNpcs either checks only the caller NPC or filters all registered NPCs by name or UUID,
 * distance and predicates, then sorts or shuffles them and caps the count.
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

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;

public record NpcSelector(boolean allMatches, boolean selfOnly, boolean nearestOnly, boolean randomOnly, String npcName, Double minDistance, Double maxDistance, Integer maxResults, List<Predicate<NPC>> predicates, Location origin, NPC selfNpc)
{
    public NpcSelector withContext(Location origin, NPC selfNpc)
    {
        return new NpcSelector(allMatches, selfOnly, nearestOnly, randomOnly, npcName, minDistance, maxDistance, maxResults, predicates, origin, selfNpc);
    }

    public List<NPC> findNpcs()
    {
        if(selfOnly)
        {
            // Self mode ignores name, distance, nearest, random and limit settings.
            if(selfNpc == null) return Collections.emptyList();

            for(Predicate<NPC> predicate : predicates)
            {
                if(!predicate.test(selfNpc)) return Collections.emptyList();
            }
            return List.of(selfNpc);
        }

        Stream<NPC> stream = NpcManager.getList().stream();

        if(npcName != null)
        {
            try
            {
                // A name that parses as a UUID matches by UUID only; any other text falls back to
                // a case-insensitive plain-text name match.
                UUID uuid = UUID.fromString(npcName);
                stream = stream.filter(npc -> npc.getUUID().equals(uuid));
            }
            catch(IllegalArgumentException e)
            {
                stream = stream.filter(npc -> PlainTextComponentSerializer.plainText().serialize(npc.getName()).equalsIgnoreCase(npcName));
            }
        }

        if(origin != null && (minDistance != null || maxDistance != null))
        {
            // Bounds are compared squared, so maxDistance 5 keeps NPCs with distSq up to 25; a
            // missing bound becomes 0 or Double.MAX_VALUE.
            double minSq = minDistance != null ? minDistance * minDistance : 0;
            double maxSq = maxDistance != null ? maxDistance * maxDistance : Double.MAX_VALUE;

            stream = stream.filter(npc -> {
                if(!Objects.equals(npc.getLocation().getWorld(), origin.getWorld())) return false;
                double distSq = npc.getLocation().distanceSquared(origin);
                return distSq >= minSq && distSq <= maxSq;
            });
        }

        for(Predicate<NPC> predicate : predicates)
        {
            stream = stream.filter(predicate);
        }

        List<NPC> candidates;

        if(origin != null && nearestOnly)
        {
            // Sorting by distance drops NPCs in other worlds even when no distance bound was
            // given.
            candidates = new ArrayList<>(stream.filter(npc -> Objects.equals(npc.getLocation().getWorld(), origin.getWorld())).toList());
            candidates.sort(Comparator.comparingDouble(npc -> npc.getLocation().distanceSquared(origin)));
        }
        else candidates = new ArrayList<>(stream.toList());

        // Shuffling after the sort means nearest plus random loses the distance order.
        if(randomOnly) Collections.shuffle(candidates);

        // Without maxResults, nearestOnly alone yields the single closest NPC, since allMatches
        // false limits to 1.
        int limit = maxResults != null ? maxResults : (allMatches ? candidates.size() : 1);

        return candidates.stream().limit(limit).toList();
    }
}
