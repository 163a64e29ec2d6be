package de.prinevex.npc.plugin.utils.builder;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import de.prinevex.npc.api.utils.Versions;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.world.item.component.ResolvableProfile;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item builder for player heads whose texture comes from a GameProfile's "textures" property.
 */
public class SkullBuilder extends ItemBuilder
{

    /**
     * Shared instances built once at class load from base64 texture values, each with its own
     * random profile UUID.
     */
    public static final SkullBuilder CHECKMARK = skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTkyZTMxZmZiNTljOTBhYjA4ZmM5ZGMxZmUyNjgwMjAzNWEzYTQ3YzQyZmVlNjM0MjNiY2RiNDI2MmVjYjliNiJ9fX0=");
    public static final SkullBuilder RED_X = skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYmViNTg4YjIxYTZmOThhZDFmZjRlMDg1YzU1MmRjYjA1MGVmYzljYWI0MjdmNDYwNDhmMThmYzgwMzQ3NWY3In19fQ==");
    public static final SkullBuilder YELLOW_PLUS = skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZWRmZmYxYjNjNWQ4NWZlM2NkZDU2NTY4NjliYWEwZWFkZTVlNTNhY2E5ZDU2MTQyNzY0OGNjNzJmNWUyNWE5In19fQ==");
    public static final SkullBuilder LIME_FORWARD = skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjUyN2ViYWU5ZjE1MzE1NGE3ZWQ0OWM4OGMwMmI1YTlhOWNhN2NiMTYxOGQ5OTE0YTNkOWRmOGNjYjNjODQifX19");
    public static final SkullBuilder RED_BACKWARD = skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZWRmNWMyZjg5M2JkM2Y4OWNhNDA3MDNkZWQzZTQyZGQwZmJkYmE2ZjY3NjhjODc4OWFmZGZmMWZhNzhiZjYifX19");
    public static final SkullBuilder LIME_PLUS = skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjA1NmJjMTI0NGZjZmY5OTM0NGYxMmFiYTQyYWMyM2ZlZTZlZjZlMzM1MWQyN2QyNzNjMTU3MjUzMWYifX19");
    public static final SkullBuilder LIME_Y = skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjUxNDQ4ZjU5YjA3ZTZlOWRlOGIxODZhZjU5YjhmYzc2MTJkNjJiNDM4MmFlOTc2YmRmYjE0ZGFmOTQ5ODk4In19fQ==");
    public static final SkullBuilder BLUE_Z = skullFromId("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTJkMzU0OTI4ZDljNzI4Y2MzZDQ0NjFhYTI2NmZmZTRiYWNmZTQ0OTIxYWZlYWQyYjU5ZGM3Yzk4MWE5MzQ2In19fQ==");

    /**
     * Creates a new SkullBuilder with default meta settings for a player skull item.
     */
    public SkullBuilder()
    {
        super(Material.PLAYER_HEAD);
    }

    /**
     * Creates a player skull from a base64 texture value with a random UUID and a placeholder name.
     *
     * @param id The base64 texture value.
     * @return The constructed SkullBuilder instance.
     */
    public static SkullBuilder skullFromId(String id)
    {
        // Each call gets a fresh random UUID, so two skulls from the same texture still carry
        // different profile ids.
        return skullFromId(id, UUID.randomUUID(), "Player01");
    }

    /**
     * Creates a player skull from a texture ID (base64 JSON string).
     *
     * @param id The base64 texture value.
     * @param uuid The UUID to associate with the skull's GameProfile.
     * @param name The name to assign to the GameProfile.
     * @return The constructed SkullBuilder instance.
     */
    public static SkullBuilder skullFromId(String id, UUID uuid, String name)
    {
        GameProfile profile = new GameProfile(uuid, name);
        profile.getProperties().put("textures", new Property("textures", id));
        return skullFromGameProfile(profile);
    }

    /**
     * Creates a player skull from a {@code GameProfile} using reflection to apply the texture.
     *
     * @param gameProfile The GameProfile containing texture property.
     * @return The constructed SkullBuilder instance.
     */
    public static SkullBuilder skullFromGameProfile(GameProfile gameProfile)
    {
        SkullBuilder skullBuilder = new SkullBuilder();
        ItemMeta skullMeta = skullBuilder.meta;

        try
        {
            // setProfile takes a GameProfile on some server versions and a ResolvableProfile on
            // others, so the meta class is inspected for the latter.
            boolean wantsResolvableProfile = Arrays.stream(skullMeta.getClass().getDeclaredMethods())
                    .filter(method -> method.getName().equals("setProfile"))
                    .anyMatch(method -> method.getParameterCount() == 1 &&
                            method.getParameterTypes()[0].equals(ResolvableProfile.class));

            // The GameProfile setter is used only when the server is below 1.21.2 and no
            // ResolvableProfile setter exists; every other case takes the ResolvableProfile path.
            if(Versions.isCurrentVersionSmallerThan(Versions.V1_21_2) && !wantsResolvableProfile)
            {
                // getDeclaredMethod only searches the meta's concrete class, and setAccessible
                // allows calling it even if it is not public.
                Method profileMethod = skullMeta.getClass().getDeclaredMethod("setProfile", GameProfile.class);
                profileMethod.setAccessible(true);
                profileMethod.invoke(skullMeta, gameProfile);
            }
            else
            {
                PropertyMap map = gameProfile.getProperties();
                // Without a textures property no profile is set, and a plain player head is
                // returned.
                if(!map.get("textures").iterator().hasNext())
                    return skullBuilder;

                ResolvableProfile resolvableProfile = new ResolvableProfile(gameProfile);
                Method profileMethod = skullMeta.getClass().getDeclaredMethod("setProfile", ResolvableProfile.class);
                profileMethod.setAccessible(true);
                profileMethod.invoke(skullMeta, resolvableProfile);
            }
        }
        catch(Exception e)
        {
            // Any reflection failure is only printed; the builder is still returned as an
            // untextured player head.
            e.printStackTrace();
        }

        skullBuilder.meta = skullMeta;
        return skullBuilder;
    }

    /**
     * Creates a player skull item based on the given player's profile.
     *
     * @param player The player whose skin to use.
     * @return The constructed SkullBuilder instance.
     */
    public static SkullBuilder fromPlayer(Player player)
    {
        // Uses the player's own game profile, so the head carries whatever texture property that
        // profile holds.
        return skullFromGameProfile(((CraftPlayer) player).getHandle().getGameProfile());
    }
}
