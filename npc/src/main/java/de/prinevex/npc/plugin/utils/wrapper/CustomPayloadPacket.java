/*
 * Wraps the server's custom-payload packet for versions 1.17 to 1.21.6. Up to 1.20,
 * createCustomPayload builds a packet from a channel key and a filled byte buffer. From 1.20.2, a
 * subclass's payload object is passed to the packet's constructor instead. FriendlyByteBuf wraps a
 * fresh netty buffer in the server's serializer and writes values into it through mapped method
 * calls.
 */
package de.prinevex.npc.plugin.utils.wrapper;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.packets.PacketWrapper;

import io.netty.buffer.Unpooled;

import org.jetbrains.annotations.NotNull;

@Mapping.WrapList({
    @Mapping(range = @Mapping.Range(from = Versions.V1_20_2, to = Versions.V1_21_6), path = "net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket"),
    @Mapping(range = @Mapping.Range(from = Versions.V1_17, to = Versions.V1_20), path = "net.minecraft.network.protocol.game.PacketPlayOutCustomPayload")
})
public class CustomPayloadPacket extends PacketWrapper
{
  // Channel key read from a server static field, mapped only for 1.17 to 1.20; a subclass passes
  // it as the type to createCustomPayload.
  @Mapping(range = @Mapping.Range(from = Versions.V1_17, to = Versions.V1_20), path = "n")
  static final Object GAME_TEST_ADD_MARKER = getStaticWrappedFieldValue("GAME_TEST_ADD_MARKER");

  @Mapping(range = @Mapping.Range(from = Versions.V1_17, to = Versions.V1_20), path = "o")
  static final Object GAME_TEST_CLEAR = getStaticWrappedFieldValue("GAME_TEST_CLEAR");

  // From 1.20.2 subclasses pass a payload object here, which is handed to the packet's
  // constructor; before that they pass the finished packet, which is wrapped as is.
  protected CustomPayloadPacket(Object customPayloadPacket)
  {
    super(Versions.isCurrentVersionSmallerThan(Versions.V1_20_2) ? customPayloadPacket : createInstance(CustomPayloadPacket.class, customPayloadPacket));
  }

  static CustomPayloadPacket createCustomPayload(@NotNull Object type, @NotNull FriendlyByteBuf friendlyByteBuf)
  {
    // The buffer's handle, not its wrapper, goes to the packet constructor, after the channel key.
    return createWrappedInstance(CustomPayloadPacket.class, type, friendlyByteBuf.getHandle());
  }

  @Mapping(range = @Mapping.Range(from = Versions.V1_17, to = Versions.V1_21_11), path = "net.minecraft.network.PacketDataSerializer")
  public static class FriendlyByteBuf extends Wrapper
  {

    public FriendlyByteBuf()
    {
      // Unpooled.buffer() gives a heap buffer that grows as values are written, so no size is
      // fixed here.
      super(createInstance(FriendlyByteBuf.class, Unpooled.buffer()));
    }

    /**
     * Shares the mapped name a with writeUTF, so the two differ only by their parameter types.
     */
    @Mapping(range = @Mapping.Range(from = Versions.V1_17, to = Versions.V1_21_11), path = "a")
    public void writeBlockPostion(@NotNull BlockPos pos)
    {
      invokeWrappedMethod(pos);
    }

    /**
     * Mapped only up to 1.21.9, a shorter range than the other writers here.
     */
    @Mapping(range = @Mapping.Range(from = Versions.V1_17, to = Versions.V1_21_9), path = "writeInt")
    public void writeInt(int value)
    {
      invokeWrappedMethod(value);
    }

    @Mapping(range = @Mapping.Range(from = Versions.V1_17, to = Versions.V1_21_11), path = "a")
    public void writeUTF(@NotNull String text)
    {
      invokeWrappedMethod(text);
    }
  }
}
