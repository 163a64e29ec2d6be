// Part of the stand-in for the Minecraft server: a server-side entity (id, type, level, position, rotation, passengers, synced data).
package net.minecraft.world.entity;

import com.google.common.collect.ImmutableList;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftEntity;

public class Entity
{
    public static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = new EntityDataAccessor<>(0, "flags");
    public static final EntityDataAccessor<Pose> DATA_POSE = new EntityDataAccessor<>(6, "pose");
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    /**
     * The data starts empty, with no defaults defined as the server's constructor does, so get
     * returns null until a value is set.
     */
    private final SynchedEntityData entityData = new SynchedEntityData();
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    /**
     * This starts true here, while the server's field starts false.
     */
    private boolean onGround = true;
    private ImmutableList<Entity> passengers = ImmutableList.of();
    private RemovalReason removalReason;
    private CraftEntity bukkitEntity;

    public Entity(EntityType<?> type, Level level)
    {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType()
    {
        return type;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public UUID getUUID()
    {
        return uuid;
    }

    public void setUUID(UUID uuid)
    {
        this.uuid = uuid;
    }

    public Level level()
    {
        return level;
    }

    public void setLevel(Level level)
    {
        this.level = level;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double getZ()
    {
        return z;
    }

    public float getYRot()
    {
        return yRot;
    }

    public float getXRot()
    {
        return xRot;
    }

    public boolean onGround()
    {
        return onGround;
    }

    /**
     * Places the entity at the given position and rotation at once.
     */
    public void absSnapTo(double x, double y, double z, float yRot, float xRot)
    {
        // The angles are stored as given, while the server's version wraps the yaw, clamps the
        // pitch to -90..90 and also sets the previous rotation.
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setPos(double x, double y, double z)
    {
        absSnapTo(x, y, z, yRot, xRot);
    }

    public void setGlowingTag(boolean glowing)
    {
        setSharedFlag(0x40, glowing);
    }

    public void setInvisible(boolean invisible)
    {
        setSharedFlag(0x20, invisible);
    }

    /**
     * Sets or clears a bit of the shared flags (synced data 0), such as 0x20 invisible and 0x40 glowing.
     */
    private void setSharedFlag(int bit, boolean value)
    {
        Byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        int old = flags == null ? 0 : flags;
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (value ? old | bit : old & ~bit));
    }

    public void setPose(Pose pose)
    {
        entityData.set(DATA_POSE, pose);
    }

    public AABB getBoundingBox()
    {
        // The box is rebuilt from the type's size on each call and ignores the pose and scale that
        // the server's entity dimensions take into account.
        double half = type.getWidth() / 2;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public SynchedEntityData getEntityData()
    {
        return entityData;
    }

    public ImmutableList<Entity> getPassengers()
    {
        return passengers;
    }

    public void setPassengers(ImmutableList<Entity> passengers)
    {
        this.passengers = passengers;
    }

    public ClientboundAddEntityPacket getAddEntityPacket(ServerEntity serverEntity)
    {
        return new ClientboundAddEntityPacket(this, serverEntity);
    }

    public void remove(RemovalReason reason)
    {
        // A later call overwrites the reason here, while the server keeps the first reason and
        // also unseats the passengers.
        this.removalReason = reason;
    }

    public boolean isRemoved()
    {
        return removalReason != null;
    }

    /**
     * The Bukkit location of this entity: its level's world, position and rotation.
     */
    public Location getBukkitLocation()
    {
        return new Location(level instanceof ServerLevel serverLevel ? serverLevel.getWorld() : null, x, y, z, yRot, xRot);
    }

    public CraftEntity getBukkitEntity()
    {
        if(bukkitEntity == null)
            bukkitEntity = createBukkitEntity();
        return bukkitEntity;
    }

    protected CraftEntity createBukkitEntity()
    {
        return new CraftEntity(this, getBukkitLocation());
    }

    public void setBukkitEntity(CraftEntity bukkitEntity)
    {
        this.bukkitEntity = bukkitEntity;
    }

    public String getScoreboardName()
    {
        return uuid.toString();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + type + ", id " + id + ", " + x + " " + y + " " + z + "]";
    }

    public enum RemovalReason
    {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
