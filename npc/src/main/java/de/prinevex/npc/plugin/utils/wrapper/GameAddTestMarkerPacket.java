package de.prinevex.npc.plugin.utils.wrapper;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for working with custom payload packets to display markers in the game world.
 */
@Mapping(range = @Mapping.Range(from = Versions.V1_20_2, to = Versions.V1_21_6),
    path = "net.minecraft.network.protocol.common" +
           ".custom.GameTestAddMarkerDebugPayload")
public class GameAddTestMarkerPacket extends CustomPayloadPacket
{
  /**
   * Constructs a new {@code GameAddTestMarkerPacket}.
   *
   * @param pos        The position of the marker in the world.
   * @param color      The color of the marker, represented as an integer.
   * @param text       The optional text to display above the marker.
   * @param durationMs The duration of the marker in milliseconds.
   */
  public GameAddTestMarkerPacket(@NotNull BlockPos pos, int color, @Nullable String text,
      int durationMs)
  {
    // The class mapping only covers 1.20.2 through 1.21.6; older servers get the buffer form.
    super(createPacket(pos, color, text, durationMs));
  }

  /**
   * Helper method to create the wrapped packet instance.
   *
   * @param pos        The {@link BlockPos} of the marker.
   * @param color      The color of the marker as an integer.
   * @param text       The optional text to display above the marker.
   * @param durationMs The duration of the marker in milliseconds.
   * @return A new instance of the wrapped {@code GameAddTestMarkerPacket}.
   */
  @NotNull
  private static Object createPacket(@NotNull BlockPos pos, int color, @Nullable String text,
      int durationMs)
  {
    if(Versions.isCurrentVersionSmallerThan(Versions.V1_20_2))
    {
      // Before 1.20.2 the marker is written into a buffer under the add type, field by field.
      FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf();
      friendlyByteBuf.writeBlockPostion(pos);
      friendlyByteBuf.writeInt(color);
      friendlyByteBuf.writeUTF(text);
      friendlyByteBuf.writeInt(durationMs);
      return CustomPayloadPacket.createCustomPayload(GAME_TEST_ADD_MARKER, friendlyByteBuf).getHandle();
    }

    // The raw position handle is passed, not the BlockPos wrapper; text may be null and the
    // duration is in milliseconds.
    return createInstance(GameAddTestMarkerPacket.class, pos.getHandle(), color, text,
        durationMs);
  }
}
