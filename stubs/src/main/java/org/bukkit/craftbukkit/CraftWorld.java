// Part of the stand-in for the Minecraft server: an in-memory flat world (stone up to y 64, air above).
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class CraftWorld implements World
{
    public static final int MIN_HEIGHT = -64, MAX_HEIGHT = 320, GROUND_TOP = 64;

    private static final BlockData STONE = Material.STONE.createBlockData(), AIR = Material.AIR.createBlockData();

    private final String name;
    private final UUID uid;
    /** Blocks that differ from the flat layers, by packed position. */
    private final Map<Long, BlockData> changed = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private net.minecraft.server.level.ServerLevel handle;

    public CraftWorld(String name)
    {
        this.name = name;
        // The id comes from the name, so the same name always gives the same id, whereas
        // CraftBukkit reads a world's id from its saved uid.dat file.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
    }

    /** The server-side level of this world, made on first use. */
    public synchronized net.minecraft.server.level.ServerLevel getHandle()
    {
        if(handle == null)
            handle = new net.minecraft.server.level.ServerLevel(this);
        return handle;
    }

    private static long key(int x, int y, int z)
    {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (long) y & 0xFFF;
    }

    @Override public String getName() { return name; }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name); }
    @Override public UUID getUID() { return uid; }
    @Override public int getMinHeight() { return MIN_HEIGHT; }
    @Override public int getMaxHeight() { return MAX_HEIGHT; }
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, GROUND_TOP + 1, 0.5); }
    @Override public Block getBlockAt(int x, int y, int z) { return new CraftBlock(this, x, y, z); }
    @Override public Material getType(int x, int y, int z) { return getBlockData(x, y, z).getMaterial(); }

    @Override
    public BlockData getBlockData(int x, int y, int z)
    {
        return dataAt(x, y, z).clone();
    }

    /** The stored block data itself (never changed in place, so snapshots may share it). */
    BlockData dataAt(int x, int y, int z)
    {
        BlockData data = changed.get(key(x, y, z));
        return data != null ? data : y >= MIN_HEIGHT && y <= GROUND_TOP ? STONE : AIR;
    }

    /** Places a block; outside the height range nothing changes. */
    public void setBlockData(int x, int y, int z, BlockData data)
    {
        if(y < MIN_HEIGHT || y >= MAX_HEIGHT)
            return;
        changed.put(key(x, y, z), data.clone());
    }

    @Override
    public Chunk getChunkAt(int x, int z)
    {
        return new CraftChunk(this, x, z);
    }

    @Override
    public boolean isChunkLoaded(int x, int z)
    {
        // Every chunk counts as loaded here, whereas CraftBukkit gives false for a chunk that is
        // not in memory.
        return true;
    }

    /** Adds an entity that lives in this world (players are found through the server). */
    public void addEntity(Entity entity)
    {
        entities.add(entity);
    }

    public void removeEntity(Entity entity)
    {
        entities.remove(entity);
    }

    @Override
    public List<Player> getPlayers()
    {
        List<Player> players = new ArrayList<>();
        for(Player player : Bukkit.getOnlinePlayers())
            if(player.getWorld() == this)
                players.add(player);
        return players;
    }

    @Override
    public List<Entity> getEntities()
    {
        List<Entity> list = new ArrayList<>(getPlayers());
        list.addAll(entities);
        return list;
    }

    @Override
    public List<LivingEntity> getLivingEntities()
    {
        List<LivingEntity> list = new ArrayList<>();
        for(Entity entity : getEntities())
            if(entity instanceof LivingEntity living)
                list.add(living);
        return list;
    }

    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks)
    {
        Vector dir = direction.clone().normalize();
        double ox = start.getX(), oy = start.getY(), oz = start.getZ();
        int x = start.getBlockX(), y = start.getBlockY(), z = start.getBlockZ();
        int stepX = (int) Math.signum(dir.getX()), stepY = (int) Math.signum(dir.getY()), stepZ = (int) Math.signum(dir.getZ());
        // Distance along the ray to the next block border on each axis, and between two borders.
        double tMaxX = border(ox, x, stepX, dir.getX()), tMaxY = border(oy, y, stepY, dir.getY()), tMaxZ = border(oz, z, stepZ, dir.getZ());
        double dX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.getX());
        double dY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.getY());
        double dZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.getZ());
        while(true)
        {
            if(y >= MIN_HEIGHT && y < MAX_HEIGHT)
            {
                Double t = hit(x, y, z, ox, oy, oz, dir, fluidCollisionMode, ignorePassableBlocks);
                if(t != null && t <= maxDistance)
                    return new RayTraceResult(new Vector(ox + dir.getX() * t, oy + dir.getY() * t, oz + dir.getZ() * t), getBlockAt(x, y, z));
            }
            double next = Math.min(tMaxX, Math.min(tMaxY, tMaxZ));
            if(next > maxDistance)
                return null;
            if(next == tMaxX) { x += stepX; tMaxX += dX; }
            else if(next == tMaxY) { y += stepY; tMaxY += dY; }
            else { z += stepZ; tMaxZ += dZ; }
        }
    }

    private static double border(double origin, int block, int step, double dir)
    {
        if(step == 0)
            return Double.MAX_VALUE;
        return ((step > 0 ? block + 1 : block) - origin) / dir;
    }

    /** Where the ray enters the block's shape (distance from the origin), or null when it is not hit. */
    private Double hit(int x, int y, int z, double ox, double oy, double oz, Vector dir, FluidCollisionMode mode, boolean ignorePassable)
    {
        BlockData data = getBlockData(x, y, z);
        Material type = data.getMaterial();
        if(type.isAir())
            return null;
        List<BoundingBox> boxes = CraftBlockData.collisionBoxes(data);
        if(type == Material.WATER || type == Material.LAVA)
        {
            if(mode == FluidCollisionMode.NEVER)
                return null;
            // The mode is checked only for NEVER, and a fluid of any level is hit as a full cube,
            // whereas in Bukkit SOURCE_ONLY lets the ray hit only source blocks.
            boxes = List.of(new BoundingBox(0, 0, 0, 1, 1, 1));
        }
        else if(boxes.isEmpty())
        {
            if(ignorePassable)
                return null;
            boxes = List.of(new BoundingBox(0, 0, 0, 1, 1, 1));
        }
        Double best = null;
        for(BoundingBox box : boxes)
        {
            Double t = enter(box.shifted(x, y, z), ox, oy, oz, dir);
            if(t != null && (best == null || t < best))
                best = t;
        }
        return best;
    }

    private static Double enter(BoundingBox b, double ox, double oy, double oz, Vector dir)
    {
        double tMin = 0, tMax = Double.MAX_VALUE;
        double[] o = { ox, oy, oz }, d = { dir.getX(), dir.getY(), dir.getZ() };
        double[] min = { b.getMinX(), b.getMinY(), b.getMinZ() }, max = { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
        for(int i = 0; i < 3; i++)
        {
            if(d[i] == 0)
            {
                if(o[i] < min[i] || o[i] > max[i])
                    return null;
                continue;
            }
            double t1 = (min[i] - o[i]) / d[i], t2 = (max[i] - o[i]) / d[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if(tMin > tMax)
                return null;
        }
        return tMin;
    }

    @Override
    public String toString()
    {
        return "CraftWorld{name=" + name + "}";
    }
}
