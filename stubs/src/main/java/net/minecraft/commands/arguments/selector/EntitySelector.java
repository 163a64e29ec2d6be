// Part of the stand-in for the Minecraft server: a parsed entity selector (@s, @p, @a, @r, @e, @n with name, type, limit and further filters, a player name or a UUID).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;

public class EntitySelector
{
    public static final SimpleCommandExceptionType NO_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    public static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType TOO_MANY_ENTITIES = new SimpleCommandExceptionType(
            new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType TOO_MANY_PLAYERS = new SimpleCommandExceptionType(
            new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    private final char kind;
    private final String name;
    private final UUID uuid;
    private final String type;
    private final int limit;
    private final BiPredicate<Entity, Vec3> filter;

    /**
     * @param kind  the selector letter ('s', 'p', 'a', 'r', 'e'), or 0 for a plain player name or UUID
     * @param name  the player name (plain form) or the name filter, may be null
     * @param uuid  the UUID (plain form), may be null
     * @param type  the entity type filter such as "minecraft:player", may be null
     * @param limit the most entities found
     * @param filter further conditions on an entity and the source position, may be null
     */
    public EntitySelector(char kind, String name, UUID uuid, String type, int limit, BiPredicate<Entity, Vec3> filter)
    {
        this.filter = filter;
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
        this.type = type;
        this.limit = limit;
    }

    public int getMaxResults()
    {
        return limit;
    }

    public boolean includesEntities()
    {
        return kind == 'e' || kind == 's' || kind == 'n' || (kind == 0 && uuid != null);
    }

    public List<Entity> findEntities(CommandSourceStack source)
    {
        List<Entity> candidates = new ArrayList<>();
        if(kind == 's')
        {
            if(source.getEntity() != null)
                candidates.add(source.getEntity());
        }
        else
        {
            for(org.bukkit.entity.Player player : Bukkit.getOnlinePlayers())
                candidates.add(((CraftPlayer) player).getHandle());
            if(includesEntities())
                for(World world : Bukkit.getWorlds())
                    for(org.bukkit.entity.Entity entity : world.getEntities())
                        if(!(entity instanceof CraftPlayer) && entity instanceof CraftEntity craftEntity)
                            candidates.add(craftEntity.getHandle());
        }
        List<Entity> found = new ArrayList<>();
        Vec3 origin = source.getPosition();
        for(Entity entity : candidates)
            if((name == null || name.equalsIgnoreCase(entity.getScoreboardName()))
                    && (uuid == null || uuid.equals(entity.getUUID()))
                    && (type == null || type.equals(entity.getType().toString()))
                    && (kind == 'e' || kind == 's' || kind == 'n' || entity instanceof ServerPlayer)
                    && (filter == null || filter.test(entity, origin)))
                found.add(entity);
        if(kind == 'p' || kind == 'n')
            found.sort(Comparator.comparingDouble(e -> distanceSqr(e, origin)));
        else if(kind == 'r')
            Collections.shuffle(found);
        return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException
    {
        List<Entity> entities = findEntities(source);
        if(entities.isEmpty())
            throw NO_ENTITIES.create();
        if(entities.size() > 1)
            throw TOO_MANY_ENTITIES.create();
        return entities.getFirst();
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source)
    {
        List<ServerPlayer> players = new ArrayList<>();
        for(Entity entity : findEntities(source))
            if(entity instanceof ServerPlayer player)
                players.add(player);
        return players;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException
    {
        List<ServerPlayer> players = findPlayers(source);
        if(players.size() != 1)
            throw players.isEmpty() ? NO_PLAYERS.create() : TOO_MANY_PLAYERS.create();
        return players.getFirst();
    }

    public static double distanceSqr(Entity entity, Vec3 origin)
    {
        double dx = entity.getX() - origin.x;
        double dy = entity.getY() - origin.y;
        double dz = entity.getZ() - origin.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
