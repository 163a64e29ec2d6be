package de.prinevex.npc.plugin.utils.builder;

import com.google.common.collect.Multimaps;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import de.prinevex.npc.api.utils.Reflections;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.objects.WrappedServerPlayer;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A {@link ItemBuilder} implementation for creating player skull items. Supports setting skull
 * textures through custom Base-64 strings, {@link GameProfile}s, or directly from a {@link Player}.
 * <p>
 * It also provides several pre-defined {@link SkullBuilder} constants for common UI symbols like
 * checkmarks, arrows, plus signs and letters.
 */
public class SkullBuilder extends ItemBuilder
{

  /**
   * Each constant is created once when the class loads and the same instance is handed to every
   * caller that reads it.
   */
  public static final SkullBuilder CHECKMARK =
      SkullBuilder.skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5l"
          + "Y3JhZnQubmV0L3RleHR1cmUvYTkyZTMxZmZiNTljOTBhYjA4ZmM5ZGMxZmUyNjgwMjAzNWEz"
          + "YTQ3YzQyZmVlNjM0MjNiY2RiNDI2MmVjYjliNiJ9fX0=");
  public static final SkullBuilder RED_X =
      SkullBuilder.skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5l"
          + "Y3JhZnQubmV0L3RleHR1cmUvYmViNTg4YjIxYTZmOThhZDFmZjRlMDg1YzU1MmRjYjA1MGVm"
          + "YzljYWI0MjdmNDYwNDhmMThmYzgwMzQ3NWY3In19fQ==");
  public static final SkullBuilder YELLOW_PLUS =
      SkullBuilder.skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5l"
          + "Y3JhZnQubmV0L3RleHR1cmUvZWRmZmYxYjNjNWQ4NWZlM2NkZDU2NTY4NjliYWEwZWFkZTVl"
          + "NTNhY2E5ZDU2MTQyNzY0OGNjNzJmNWUyNWE5In19fQ==");
  public static final SkullBuilder LIME_FORWARD =
      SkullBuilder.skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5l"
          + "Y3JhZnQubmV0L3RleHR1cmUvNjUyN2ViYWU5ZjE1MzE1NGE3ZWQ0OWM4OGMwMmI1YTlhOWNh"
          + "N2NiMTYxOGQ5OTE0YTNkOWRmOGNjYjNjODQifX19");
  public static final SkullBuilder RED_BACKWARD =
      SkullBuilder.skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5l"
          + "Y3JhZnQubmV0L3RleHR1cmUvZWRmNWMyZjg5M2JkM2Y4OWNhNDA3MDNkZWQzZTQyZGQwZmJk"
          + "YmE2ZjY3NjhjODc4OWFmZGZmMWZhNzhiZjYifX19");
  public static final SkullBuilder LIME_PLUS =
      SkullBuilder.skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5l"
          + "Y3JhZnQubmV0L3RleHR1cmUvYjA1NmJjMTI0NGZjZmY5OTM0NGYxMmFiYTQyYWMyM2ZlZTZl"
          + "ZjZlMzM1MWQyN2QyNzNjMTU3MjUzMWYifX19");
  public static final SkullBuilder LIME_Y =
      SkullBuilder.skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5l"
          + "Y3JhZnQubmV0L3RleHR1cmUvNjUxNDQ4ZjU5YjA3ZTZlOWRlOGIxODZhZjU5YjhmYzc2MTJk"
          + "NjJiNDM4MmFlOTc2YmRmYjE0ZGFmOTQ5ODk4In19fQ==");
  public static final SkullBuilder BLUE_Z =
      SkullBuilder.skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5l"
          + "Y3JhZnQubmV0L3RleHR1cmUvYTJkMzU0OTI4ZDljNzI4Y2MzZDQ0NjFhYTI2NmZmZTRiYWNm"
          + "ZTQ0OTIxYWZlYWQyYjU5ZGM3Yzk4MWE5MzQ2In19fQ==");

  /**
   * Constructor for {@code SkullBuilder}. It initializes the builder with a
   * {@link Material#PLAYER_HEAD} item.
   */
  public SkullBuilder()
  {
    super(Material.PLAYER_HEAD);
  }

  /**
   * Creates a new {@code SkullBuilder} from a Base-64 encoded texture ID. This is a convenient way
   * to apply a custom texture.
   *
   * @param id The Base-64 encoded JSON string containing the texture URL.
   * @return A new {@code SkullBuilder} instance with the specified texture.
   */
  public static SkullBuilder skullFromId(String id)
  {
    // A fresh random UUID is drawn on every call, so two skulls made from the same texture carry
    // different profile ids, while the name is always "SkinProfile".
    return skullFromId(id, UUID.randomUUID(), "SkinProfile");
  }

  /**
   * Creates a new {@code SkullBuilder} from a Base-64 encoded texture ID, with a specified Unique
   * ID and name. The UUID and name are used for the {@link GameProfile}.
   *
   * @param id   The Base-64 encoded JSON string containing the texture URL.
   * @param uuid The UUID to associate with the fake game profile.
   * @param name The name to associate with the fake game profile.
   * @return A new {@code SkullBuilder} instance.
   */
  public static SkullBuilder skullFromId(String id, UUID uuid, String name)
  {
    // From 1.21.9 on, the PropertyMap and GameProfile are created reflectively; older versions use
    // the direct constructor and mutable property map further down.
    if (!Versions.isCurrentVersionSmallerThan(Versions.V1_21_9))
    {
      // The map holds exactly one "textures" entry, wrapped into a multimap to fit the PropertyMap
      // constructor.
      Optional<PropertyMap> propertyMap = Reflections.getInstance(PropertyMap.class,
          Multimaps.forMap(Map.of("textures", new Property("textures", id))));

      // If the property map cannot be built, an untextured player head is returned instead of an
      // error.
      if (propertyMap.isEmpty())
        return new SkullBuilder();

      Optional<GameProfile> profile = Reflections.getInstance(GameProfile.class, uuid,
          name, propertyMap.get());
      // The same fallback applies when the profile cannot be created: a plain head, never null.
      return profile.map(SkullBuilder::skullFromGameProfile).orElseGet(SkullBuilder::new);
    }

    GameProfile profile = new GameProfile(uuid, name);
    // On these versions the profile's property map can be changed after construction, so the
    // texture is added here.
    profile.getProperties().put("textures", new Property("textures", id));

    return skullFromGameProfile(profile);
  }

  /**
   * Creates a new {@code SkullBuilder} from an existing {@link GameProfile}. This method uses
   * reflection to apply the game profile to the {@link org.bukkit.inventory.meta.SkullMeta}.
   *
   * @param gameProfile The {@code GameProfile} to apply to the skull.
   * @return A new {@code SkullBuilder} instance with the specified game profile.
   */
  public static SkullBuilder skullFromGameProfile(GameProfile gameProfile)
  {
    SkullBuilder skullBuilder = new SkullBuilder();

    ItemMeta skullMeta = skullBuilder.meta;

    // Any exception while applying the profile is swallowed, so the builder still comes back as a
    // head without the texture.
    try
    {
      // Before 1.21.2 the meta's setProfile takes the GameProfile itself; later versions expect a
      // ResolvableProfile handle.
      if (Versions.isCurrentVersionSmallerThan(Versions.V1_21_2))
      {
        // getDeclaredMethod only finds methods declared on the runtime meta class itself, not on
        // its superclasses.
        Method profileMethod = skullMeta.getClass().getDeclaredMethod("setProfile",
            GameProfile.class);
        profileMethod.setAccessible(true);
        profileMethod.invoke(skullMeta, gameProfile);
      }
      else
      {
        Object resolvableProfile;

        if (Versions.isCurrentVersionSmallerThan(Versions.V1_21_9))
        {
          // A profile without a "textures" property is not applied; the head stays plain.
          if (!gameProfile.getProperties().get("textures").iterator().hasNext())
            return skullBuilder;

          resolvableProfile = new ResolvableProfile(gameProfile).getHandle();
        }
        else
        {
          // From 1.21.9 the properties are read through the "properties" accessor by reflection,
          // then checked for a texture the same way.
          if (!((PropertyMap) Reflections.invokeMethod(gameProfile, "properties").get())
              .get("textures")
              .iterator().hasNext())
            return skullBuilder;

          // Uses the static factory; the GameProfile constructor is only mapped up to 1.21.6.
          resolvableProfile = ResolvableProfile.create(gameProfile).getHandle();
        }

        // The parameter type is the mapped ResolvableProfile class for the running version, not
        // the wrapper class.
        Method profileMethod = skullMeta.getClass().getDeclaredMethod("setProfile",
            Wrapper.getWrappedClass(ResolvableProfile.class));
        profileMethod.setAccessible(true);
        profileMethod.invoke(skullMeta, resolvableProfile);
      }
    } catch (Exception ignored)
    {
    }

    skullBuilder.meta = skullMeta;

    return skullBuilder;
  }

  /**
   * Creates a new {@code SkullBuilder} from a player. This method gets the player's active skin
   * textures directly.
   *
   * @param player The {@link Player} whose skin should be used for the item.
   * @return A new {@code SkullBuilder} instance with the specified player's skin.
   */
  public static SkullBuilder fromPlayer(Player player)
  {
    // The head uses the game profile the server currently holds for this player, so it shows their
    // active skin.
    return skullFromGameProfile(WrappedServerPlayer.fromPlayer(player).getGameProfile());
  }

  /**
   * A wrapper class for the {@code ResolvableProfile} Minecraft class, which is used to store a
   * {@link GameProfile} in an item's metadata.
   */
  @Mapping(range = @Mapping.Range(from = Versions.V1_21_2, to = Versions.V26_2), path =
      "net" +
      ".minecraft.world.item.component.ResolvableProfile")
  private static class ResolvableProfile extends Wrapper
  {
    /**
     * Private constructor for creating an instance with a {@code GameProfile}. This is used for
     * older versions.
     *
     * @param gameProfile The {@link GameProfile} to wrap.
     */
    @Mapping(range = @Mapping.Range(from = Versions.V1_21_2, to = Versions.V1_21_6),
        path = "")
    private ResolvableProfile(GameProfile gameProfile)
    {
      // Used only for 1.21.2 to 1.21.6, where the profile is built by a constructor.
      super(createInstance(ResolvableProfile.class, gameProfile));
    }

    /**
     * Private constructor for wrapping an existing handle object.
     *
     * @param handle The handle object to wrap.
     */
    @Mapping(range = @Mapping.Range(from = Versions.V1_21_9, to = Versions.V26_2), path = "")
    private ResolvableProfile(Object handle)
    {
      // Used from 1.21.9, where the handle comes from a static factory method.
      super(handle);
    }

    /**
     * Creates a new {@code ResolvableProfile} from a {@link GameProfile}. This static factory
     * method
     * handles different methods for creating the wrapped instance based on the Minecraft version.
     *
     * @param gameProfile The {@link GameProfile} to be used to create the profile.
     * @return A new {@code ResolvableProfile} instance.
     */
    @Mapping.WrapList({
        // The factory's name differs between 26.x and 1.21.9 to 1.21.11; both entries must stay in
        // step with the class mapping's range.
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "createResolved"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_21_9, to = Versions.V1_21_11),
            path = "a")
    })
    public static ResolvableProfile create(GameProfile gameProfile)
    {
      // The cast to Object makes Java choose the handle constructor rather than the GameProfile
      // one.
      return new ResolvableProfile((Object) Wrapper.invokeStaticWrappedMethod(gameProfile));
    }
  }
}
