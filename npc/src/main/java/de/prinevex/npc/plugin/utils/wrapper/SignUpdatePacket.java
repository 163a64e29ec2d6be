package de.prinevex.npc.plugin.utils.wrapper;

import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.packets.PacketWrapper;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;

/**
 * Utility class for working with packet data for editing signs to access the inner API of the game.
 * <p>
 * This class provides a way to interact with the {@code ServerboundSignUpdatePacket} (or its
 * equivalent) to retrieve the lines of text that a player has submitted to be written on a sign and
 * the location of the block they were editing.
 */
@Mapping.WrapList({
    // Accessing the ServerboundSignUpdatePacket class under its name in the 26.x versions.
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft" +
               ".network.protocol.game.ServerboundSignUpdatePacket"),
    // Accessing the original PacketPlayInUpdateSign class for versions up to 1.21.11.
    @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
        path = "net" +
               ".minecraft.network.protocol.game.PacketPlayInUpdateSign")
})
public class SignUpdatePacket extends PacketWrapper.PacketHolder
{
  /**
   * A protected constructor to wrap the underlying packet object.
   *
   * @param handle The wrapped object handle.
   */
  protected SignUpdatePacket(Object handle)
  {
    // Wraps a packet already received from the client.
    super(handle);
  }

  /**
   * Gets the four text lines that the client submitted to be written on the sign.
   *
   * @return An array of strings, each representing a line of text on the sign.
   */
  @Mapping.WrapList({
      @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
          path = "getLines"),
      @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
          path = "f")
  })
  @NotNull
  public String[] getLines()
  {
    // Calls the method mapped for the running version by plain reflection and casts the result
    // straight to String[].
    return (String[]) Reflections.invokeMethod(getHandle(), getPath()).get();
  }

  /**
   * Gets the block position (coordinates) of the sign that was edited.
   *
   * @return A {@code Location} object representing the coordinates of the sign.
   */
  @Mapping.WrapList({
      @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
          path = "getPos"),
      @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
          path = "b")
  })
  @NotNull
  public Location getLocation()
  {
    // The wrapped method returns a raw position object, which is wrapped to read its coordinates.
    BlockPos blockPos = new BlockPos(invokeWrappedMethod());
    // The world is left null, so callers must set it before using the Location for world lookups.
    // Block 10, 64, -3 gives 10.0, 64.0, -3.0, the block's corner rather than its centre.
    return new Location(null, blockPos.getX(), blockPos.getY(), blockPos.getZ());
  }
}
