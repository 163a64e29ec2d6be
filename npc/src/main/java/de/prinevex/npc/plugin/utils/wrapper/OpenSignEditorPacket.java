package de.prinevex.npc.plugin.utils.wrapper;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.packets.PacketWrapper;

import org.bukkit.Location;

/**
 * Wrapper for the Minecraft "Open Sign Editor" packet.
 * <p>
 * This packet allows the server to open a sign editor for a player at a specific location in the world.
 * The packet is created using a {@link BlockPos} instance, which represents the position of the sign block in the world.
 */
@Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket")
@Mapping(range = @Mapping.Range(from = Versions.V1_17, to = Versions.V1_21_11), path = "net.minecraft.network.protocol.game.PacketPlayOutOpenSignEditor")
public class OpenSignEditorPacket extends PacketWrapper
{
  /**
   * Creates a new "Open Sign Editor" packet for a specific location in the world.
   * <p>
   * The location should be the position of the sign block in the world, and it will be converted
   * to a {@link BlockPos} instance for use in the packet.
   *
   * @param location The location in the world where the sign editor should be opened.
   */
  public OpenSignEditorPacket(Location location)
  {
    super(createHandle(location));
  }

  /**
   * Creates the handle for the "Open Sign Editor" packet.
   * <p>
   * This method creates a new {@link BlockPos} instance based on the provided {@link Location} and
   * uses it to create the packet handle.
   *
   * @param location The location in the world for the sign.
   * @return The packet handle for the "Open Sign Editor" packet.
   */
  private static Object createHandle(Location location)
  {
    // From 1.20 signs have two sides, and the constructor takes a trailing boolean.
    if(Versions.isCurrentVersionSmallerThan(Versions.V1_20))
    {
      // Coordinates are floored exactly as in BlockPos.fromLocation.
      return createInstance(OpenSignEditorPacket.class, new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
    }

    // true selects the front text for editing. Without the flag, the constructor lookup on 1.20
    // and later would not match.
    return createInstance(OpenSignEditorPacket.class, new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ()), true);
  }
}
