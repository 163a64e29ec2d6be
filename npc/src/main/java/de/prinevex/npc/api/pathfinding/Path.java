package de.prinevex.npc.api.pathfinding;

import de.prinevex.npc.api.pathfinding.movement.MoveType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A walkable route: the locations an NPC passes, the move that leads into each of them and the
 * waypoints the route was searched through.
 * <p>
 * Paths are stored in {@code paths.yml}, so the class is {@link ConfigurationSerializable} and
 * registers itself when it is loaded. Equality is identity: paths are used as map keys.
 */
public class Path implements ConfigurationSerializable
{
    static
    {
        ConfigurationSerialization.registerClass(Path.class);
    }

    private final List<Location> locations;
    private final List<MoveType> moves;
    private final List<Location> waypoints;
    private String name;

    /**
     * Creates a path from its locations and the move into each of them. Both may be {@code null},
     * e.g. for a path that only carries a name.
     *
     * @param locations the locations, in walking order
     * @param moves     the move into each location, or {@code null} when unknown
     */
    public Path(@Nullable List<Location> locations, @Nullable List<MoveType> moves)
    {
        this(locations, moves, null);
    }

    /**
     * Creates a path that also remembers the waypoints it was searched through.
     *
     * @param locations the locations, in walking order
     * @param moves     the move into each location, or {@code null} when unknown
     * @param waypoints the searched waypoints, or {@code null} to use the locations
     */
    public Path(@Nullable List<Location> locations, @Nullable List<MoveType> moves, @Nullable List<Location> waypoints)
    {
        this.locations = locations == null ? List.of() : List.copyOf(locations);
        this.moves = moves == null ? List.of() : List.copyOf(moves);
        this.waypoints = waypoints == null ? this.locations : List.copyOf(waypoints);
    }

    /**
     * Reads a path written by {@link #serialize()}.
     *
     * @param map the stored values
     * @return the path
     */
    @NotNull
    public static Path deserialize(@NotNull Map<String, Object> map)
    {
        // A world that is not loaded leaves the locations without a world.
        World world = map.get("world") instanceof String worldName ? Bukkit.getWorld(worldName) : null;
        List<MoveType> moves = new ArrayList<>();
        if(map.get("moves") instanceof List<?> list)
            list.forEach(move -> moves.add(MoveType.valueOf(String.valueOf(move))));
        Path path = new Path(readLocations(map.get("locations"), world), moves,
                map.containsKey("waypoints") ? readLocations(map.get("waypoints"), world) : null);
        path.setName((String) map.get("name"));
        return path;
    }

    @Override
    @NotNull
    public Map<String, Object> serialize()
    {
        Map<String, Object> map = new HashMap<>();
        if(name != null)
            map.put("name", name);
        if(!locations.isEmpty() && locations.getFirst().getWorld() != null)
            map.put("world", locations.getFirst().getWorld().getName());
        map.put("locations", writeLocations(locations));
        map.put("moves", moves.stream().map(Enum::name).toList());
        if(waypoints != locations)
            map.put("waypoints", writeLocations(waypoints));
        return map;
    }

    // Each location is stored as the list [x, y, z, yaw, pitch].
    @NotNull
    private static List<List<Double>> writeLocations(@NotNull List<Location> locations)
    {
        return locations.stream().map(l -> List.of(l.getX(), l.getY(), l.getZ(), (double) l.getYaw(), (double) l.getPitch())).toList();
    }

    @NotNull
    private static List<Location> readLocations(@Nullable Object value, @Nullable World world)
    {
        List<Location> locations = new ArrayList<>();
        if(value instanceof List<?> list)
        {
            for(Object entry : list)
            {
                List<?> v = (List<?>) entry;
                locations.add(new Location(world, ((Number) v.get(0)).doubleValue(), ((Number) v.get(1)).doubleValue(),
                        ((Number) v.get(2)).doubleValue(), ((Number) v.get(3)).floatValue(), ((Number) v.get(4)).floatValue()));
            }
        }
        return locations;
    }

    /**
     * @return the name, or {@code null} if the path has none
     */
    @Nullable
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name
     */
    public void setName(@Nullable String name)
    {
        this.name = name;
    }

    /**
     * @return the locations in walking order (unmodifiable)
     */
    @NotNull
    public List<Location> asLocations()
    {
        return locations;
    }

    /**
     * @return the move into each location; may be shorter than the locations when unknown
     */
    @NotNull
    public List<MoveType> getMoves()
    {
        return moves;
    }

    /**
     * @return the waypoints the path was searched through, or its locations when it was not searched
     */
    @NotNull
    public List<Location> getWaypoints()
    {
        return waypoints;
    }

    /**
     * Returns the same route walked the other way. A jump up becomes a fall down and the other way
     * round.
     *
     * @return the reversed path, with the same name
     */
    @NotNull
    public Path reverse()
    {
        int n = locations.size();
        List<Location> reversed = new ArrayList<>(locations.reversed());
        List<MoveType> reversedMoves = new ArrayList<>();
        // moves.get(i) leads into location i, so the move into reversed location j is the old move
        // into location n - j, turned around.
        if(moves.size() == n && n > 0)
        {
            reversedMoves.add(moves.getFirst());
            for(int j = 1; j < n; j++)
            {
                MoveType move = moves.get(n - j);
                reversedMoves.add(move == MoveType.JUMP ? MoveType.FALL : move == MoveType.FALL ? MoveType.JUMP : move);
            }
        }
        Path path = new Path(reversed, reversedMoves, waypoints == locations ? null : waypoints.reversed());
        path.setName(name);
        return path;
    }

    /**
     * @return a copy that Java serialization and Gson can store
     */
    @NotNull
    public SerializablePath toSerializablePath()
    {
        return new SerializablePath(this);
    }

    /**
     * A storable copy of a {@link Path}: its name, world name, locations and moves.
     */
    public static class SerializablePath implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final String name;
        private final String world;
        private final List<SerializableLocation> locations;
        private final List<MoveType> moves;

        private SerializablePath(@NotNull Path path)
        {
            this.name = path.getName();
            this.world = path.locations.isEmpty() || path.locations.getFirst().getWorld() == null ? null : path.locations.getFirst().getWorld().getName();
            this.locations = new ArrayList<>(path.locations.stream().map(SerializableLocation::new).toList());
            this.moves = new ArrayList<>(path.moves);
        }

        /**
         * @return the name of the path, or {@code null}
         */
        @Nullable
        public String getName()
        {
            return name;
        }

        /**
         * Rebuilds the path in its stored world. The locations have no world when it is not loaded.
         *
         * @return the path
         */
        @NotNull
        public Path toPath()
        {
            World w = world == null ? null : Bukkit.getWorld(world);
            Path path = new Path(locations == null ? null : locations.stream().map(l -> l.at(w)).toList(), moves);
            path.setName(name);
            return path;
        }

        /**
         * A storable location without a world: coordinates and rotation.
         */
        public static class SerializableLocation implements Serializable
        {
            private static final long serialVersionUID = 1L;

            private final double x;
            private final double y;
            private final double z;
            private final float yaw;
            private final float pitch;

            /**
             * @param location the location to copy
             */
            public SerializableLocation(@NotNull Location location)
            {
                this.x = location.getX();
                this.y = location.getY();
                this.z = location.getZ();
                this.yaw = location.getYaw();
                this.pitch = location.getPitch();
            }

            /**
             * Resolves the stored coordinates in a world.
             *
             * @param fallbackWorld the world to place the location in
             * @return the location, or {@code null} without a world
             */
            @Nullable
            public Location toLocation(@Nullable World fallbackWorld)
            {
                return fallbackWorld == null ? null : at(fallbackWorld);
            }

            @NotNull
            private Location at(@Nullable World world)
            {
                return new Location(world, x, y, z, yaw, pitch);
            }
        }
    }
}
