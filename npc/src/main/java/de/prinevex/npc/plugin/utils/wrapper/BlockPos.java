package de.prinevex.npc.plugin.utils.wrapper;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;

/**
 * Utility class for working with block positions to access the inner API of the game.
 * <p>
 * This class provides a way to interact with the underlying {@code net.minecraft.core.BlockPos}
 * class, which is a
 * fundamental part of the Minecraft server's internal API. It is used to represent a three-dimensional coordinate
 * system, but it is not part of the public Spigot API. This class is an essential utility for developers who need
 * to perform advanced, version-specific operations that require direct interaction with the server's internal classes.
 */
@Mapping.WrapList({
    // Accessing the BlockPos class under its name in the 26.x versions.
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.core.BlockPos"),
    // Accessing the original BlockPos class.
    @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
        path = "net.minecraft.core.BlockPosition")
})
public class BlockPos extends Wrapper
{
  /**
   * Constructs a new {@code BlockPos} instance with the given coordinates.
   *
   * @param x The x coordinate.
   * @param y The y coordinate.
   * @param z The z coordinate.
   */
  BlockPos(int x, int y, int z)
  {
    // Creates an instance of the wrapped class using reflection.
    super(createInstance(BlockPos.class, x, y, z));
  }

  /**
   * Constructs a new {@code BlockPos} instance from an existing wrapped object.
   *
   * @param handle The wrapped object.
   */
  BlockPos(Object handle)
  {
    // Wraps a position that already exists on the server side, such as one read from a packet.
    super(handle);
  }

  /**
   * Creates a new {@code BlockPos} from a Bukkit {@link Location}.
   *
   * @param location The location to get the block position from.
   * @return A new {@code BlockPos} at the specified location.
   */
  @NotNull
  public static BlockPos fromLocation(@NotNull Location location)
  {
    // getBlockX, getBlockY and getBlockZ floor the coordinates, so x = -0.5 becomes block -1, not
    // 0.
    return new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ());
  }

  /**
   * Gets the x coordinate of the block.
   *
   * @return The x coordinate.
   */
  @Mapping.WrapList({
      // Method name changed for the 26.x versions.
      @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
          path = "getX"),
      // Obfuscated method name for the original versions.
      @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
          path = "u")
  })
  int getX()
  {
    // The mapping above picks the method name for the running version, and the result is returned
    // as an int.
    return invokeWrappedMethod();
  }

  /**
   * Gets the y coordinate of the block.
   *
   * @return The y coordinate.
   */
  @Mapping.WrapList({
      // Y follows the same per-version naming as getX; a new version needs an entry here too.
      @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
          path = "getY"),
      @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
          path = "v")
  })
  int getY()
  {
    return invokeWrappedMethod();
  }

  /**
   * Gets the z coordinate of the block.
   *
   * @return The z coordinate.
   */
  @Mapping.WrapList({
      // Z follows the same per-version naming as getX and getY.
      @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
          path = "getZ"),
      @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
          path = "w")
  })
  int getZ()
  {
    return invokeWrappedMethod();
  }
}
