package de.prinevex.npc.plugin.utils.wrapper;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper class for the {@code GameTestClearMarkersDebugPayload} packet in Minecraft's networking API.
 * <p>
 * This class is used to represent the packet that clears all markers in the game world during game testing.
 * It allows for the removal of all previously added test markers.
 * The exact structure of the packet and its usage may vary depending on the version of the game.
 * </p>
 */
@Mapping(range = @Mapping.Range(from = Versions.V1_20_2, to = Versions.V1_21_6), path = "net.minecraft.network.protocol.common.custom.GameTestClearMarkersDebugPayload")
public class GameClearTestMarkerPacket extends CustomPayloadPacket
{
  /**
   * Constructs a new GameClearTestMarkerPacket packet.
   */
  public GameClearTestMarkerPacket()
  {
    // On every version this hands the built object to the CustomPayloadPacket constructor.
    super(createPacket());
  }

  @NotNull
  private static Object createPacket()
  {
    if(Versions.isCurrentVersionSmallerThan(Versions.V1_20_2))
    {
      // Clearing carries no data, so an empty buffer is sent under the clear type.
      return CustomPayloadPacket.createCustomPayload(GAME_TEST_CLEAR, new FriendlyByteBuf()).getHandle();
    }

    // From 1.20.2 the clear payload is built with no arguments.
    return createInstance(GameClearTestMarkerPacket.class);
  }
}
