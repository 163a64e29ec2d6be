package de.prinevex.npc.plugin.utils.wrapper;

import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.packets.CustomPacket;
import de.prinevex.npc.api.wrapper.packets.PacketWrapper;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for working with sign block entity data.
 * <p>
 * This class provides a way to interact with the {@code TileEntitySign} (or its equivalent) and its
 * associated {@code SignText} class. It allows for the modification of the text displayed on a sign
 * and the generation of the necessary update packets to show these changes to the client.
 */
@Mapping.WrapList({
    // Accessing the sign block entity class under its name in the 26.x versions.
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.world.level.block.entity.SignBlockEntity"),
    // Accessing the original TileEntitySign class for versions up to 1.21.11.
    @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
        path = "net.minecraft.world.level.block.entity.TileEntitySign")
})
public class SignBlockEntity extends Wrapper
{
  /**
   * Creates a {@code SignBlockEntity} instance at the block position of the given location, using
   * the default block state of an oak sign.
   *
   * @param location The location of the sign.
   */
  public SignBlockEntity(@NotNull Location location)
  {
    // The wrapped constructor expects a block position and a block state.
    super(createInstance(SignBlockEntity.class,
        new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ()),
        BlockRegistry.OAK_SIGN.defaultBlockState()));
  }

  /**
   * Sets the UUID of the player who is allowed to edit this sign.
   *
   * @param uuid The unique ID of the player who is allowed to edit the sign.
   */
  @Mapping.WrapList({
      // Limits editing of this sign to the player with this UUID.
      @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
          path = "setAllowedPlayerEditor"),
      @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
          path = "a")
  })
  public void setAllowedPlayerEditor(@NotNull UUID uuid)
  {
    invokeWrappedMethod(uuid);
  }

  /**
   * Gets the front side of the sign.
   *
   * @return A {@code SignText} object containing the front text of the sign.
   */
  @Mapping.WrapList({
      // Only the front side is read here; the back side is not exposed by this class.
      @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
          path = "getFrontText"),
      @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
          path = "k")
  })
  @NotNull
  public SignText getText()
  {
    // A new SignText wrapper is created on each call.
    return new SignText(this.invokeWrappedMethod());
  }

  /**
   * Sets the text on the front side of the sign to the provided {@code SignText} object.
   *
   * @param signText The new text to display on the sign.
   */
  @Mapping.WrapList({
      // The 1.20.6 to 1.21.11 name matches setAllowedPlayerEditor and setLevel; the argument types
      // decide which method is meant.
      @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
          path = "setText"),
      @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
          path = "a")
  })
  public void setSignText(@NotNull SignText signText)
  {
    // Passing true targets the front side, matching what getText reads.
    this.invokeWrappedMethod(signText, true);
  }

  /**
   * Sets the block entity to a new level.
   *
   * @param world The new level to set.
   */
  @Mapping.WrapList({
      @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
          path = "setLevel"),
      @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
          path = "a")
  })
  public void setLevel(@NotNull World world)
  {
    // The Bukkit World is converted to the server's level object first, because the wrapped method
    // takes that type.
    this.invokeWrappedMethod(Var.getNmsLevel(world));
  }

  /**
   * Generates a {@code PacketWrapper} containing the necessary update packet to display the current
   * sign text on the client side.
   *
   * @return A {@code PacketWrapper} for the sign update packet.
   */
  @Mapping.WrapList({
      // This method name changes across almost every minor version, with single-version entries
      // for 1.21.2 and 1.21.6; any newly supported version needs its own entry.
      @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
          path = "getUpdatePacket"),
      @Mapping(range = @Mapping.Range(from = Versions.V1_21_9, to = Versions.V1_21_11),
          path = "l"),
      @Mapping(fixed = @Mapping.Fixed(Versions.V1_21_6), path = "u"),
      @Mapping(range = @Mapping.Range(from = Versions.V1_21_4, to = Versions.V1_21_5),
          path = "s"),
      @Mapping(fixed = @Mapping.Fixed(Versions.V1_21_2), path = "t"),
      @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21),
          path = "l")
  })
  public PacketWrapper getUpdatePacket()
  {
    // The raw packet is wrapped in a CustomPacket so it can be sent through the usual
    // PacketWrapper path.
    return new CustomPacket(invokeWrappedMethod());
  }

  /**
   * A wrapper for the {@code SignText} class, which represents the text on one side
   * of a sign.
   */
  @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V26_2), path =
      "net.minecraft.world.level.block.entity.SignText")
  public static class SignText extends Wrapper
  {
    /**
     * A private constructor to wrap a {@code SignText} object.
     *
     * @param handle The underlying handle for the wrapped object.
     */
    private SignText(@NotNull Object handle)
    {
      super(handle);
    }

    /**
     * Sets a specific message line on the sign.
     *
     * @param index                The index of the line to set (0-3).
     * @param wrappedChatComponent The new message component.
     * @return A new {@code SignText} instance with the updated message.
     */
    @Mapping.WrapList({
        // Within 1.20.6 to 1.21.11 the name is shared with other setters; the int and component
        // arguments select this one.
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "setMessage"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
            path = "a")
    })
    @NotNull
    public SignText setMessage(int index, @NotNull WrappedComponent wrappedChatComponent)
    {
      // The result is a new SignText, and this one is left unchanged; callers must keep the
      // returned value and pass it to setSignText. Valid indexes are 0 to 3.
      return new SignText(invokeWrappedMethod(index, wrappedChatComponent));
    }
  }

  /**
   * A utility class to access the block registry and retrieve the default block state for an Oak
   * Sign. This is necessary because the {@code TileEntitySign} constructor requires a
   * {@code BlockState}.
   */
  @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V26_2), path =
      "net.minecraft.world.level.block.Blocks")
  private static class BlockRegistry extends Wrapper
  {
    /**
     * The field name is resolved once, when BlockRegistry loads; if the field cannot be read, the
     * block wraps null.
     */
    @Mapping.WrapList({
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "OAK_SIGN"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_21_9, to = Versions.V1_21_11),
            path = "db"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_21_5, to = Versions.V1_21_6),
            path = "cP"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_21_2, to = Versions.V1_21_4),
            path = "cM"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21),
            path = "cE")
    })
    private static final RegisteredBlock OAK_SIGN =
        new RegisteredBlock(getStaticWrappedFieldValue("OAK_SIGN").orElse(null));

    private BlockRegistry()
    {
      // Has no handle of its own; the class only serves for static field access.
      super(null);
    }
  }

  /**
   * A wrapper for the {@code net.minecraft.world.level.block.Block} class, used to access block
   * information.
   */
  @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V26_2), path =
      "net.minecraft.world" +
      ".level.block.Block")
  private static class RegisteredBlock extends Wrapper
  {
    /**
     * A private constructor to wrap a {@code Block} object.
     *
     * @param handle The underlying handle for the wrapped object.
     */
    private RegisteredBlock(@NotNull Object handle)
    {
      super(handle);
    }

    /**
     * Gets the default block state for this block, the starting point for other block states.
     *
     * @return The default block state.
     */
    @Mapping.WrapList({
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "defaultBlockState"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_21_2, to = Versions.V1_21_11),
            path = "m"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21),
            path = "o")
    })
    @Nullable
    public Object defaultBlockState()
    {
      // May return null, for example when OAK_SIGN could not be resolved.
      return this.invokeWrappedMethod();
    }
  }
}
