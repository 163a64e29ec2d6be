// Part of the stand-in for the Minecraft server: the metadata of player heads, holding the head's profile.
package org.bukkit.craftbukkit.inventory;

import java.util.Objects;
import net.minecraft.world.item.component.ResolvableProfile;
import org.bukkit.inventory.meta.SkullMeta;

public class CraftSkullMeta extends CraftItemMeta implements SkullMeta
{
    private ResolvableProfile profile;

    /** Sets the head's profile (the server's way; plug-ins reach it by reflection). */
    void setProfile(ResolvableProfile profile)
    {
        this.profile = profile;
    }

    public ResolvableProfile getProfile()
    {
        return profile;
    }

    @Override
    public boolean hasOwner()
    {
        return profile != null;
    }

    @Override
    public boolean isDefault()
    {
        return super.isDefault() && profile == null;
    }

    @Override
    public boolean equals(Object o)
    {
        return super.equals(o) && Objects.equals(((CraftSkullMeta) o).profile, profile);
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + Objects.hashCode(profile);
    }

    @Override
    public String toString()
    {
        return super.toString() + (profile == null ? "" : "{skull profile}");
    }
}
