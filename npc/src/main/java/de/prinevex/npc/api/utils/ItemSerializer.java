package de.prinevex.npc.api.utils;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

/**
 * Utility class for serializing and deserializing {@link ItemStack} objects.
 *
 * <p>This class provides methods to convert an {@code ItemStack} to a Base64-encoded string
 * and to convert a Base64-encoded string back to an {@code ItemStack}.
 */
public class ItemSerializer {

  /**
   * Converts an {@link ItemStack} to a Base64-encoded string.
   *
   * @param item The {@link ItemStack} to be serialized.
   * @return A Base64-encoded string representation of the {@link ItemStack}.
   */
  public static @NotNull String itemStackToBase64(@NotNull ItemStack item) {
    // The output is split into multiple lines, so it must be read back with decodeLines rather
    // than plain decode.
    return Base64Coder.encodeLines(item.serializeAsBytes());
  }

  /**
   * Converts a Base64-encoded string to an {@link ItemStack}.
   *
   * @param data The Base64-encoded string to be deserialized.
   * @return The deserialized {@link ItemStack}, which may be {@code null}.
   */
  public static @Nullable ItemStack itemStackFromBase64(@NotNull String data) {
    // decodeLines skips the line breaks that encodeLines inserted, and throws
    // IllegalArgumentException if the text is not valid Base64.
    return ItemStack.deserializeBytes(Base64Coder.decodeLines(data));
  }
}
