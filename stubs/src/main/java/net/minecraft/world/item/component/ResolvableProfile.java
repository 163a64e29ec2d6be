// Part of the stand-in for the Minecraft server: a player profile as stored on an item (such as a player head).
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public class ResolvableProfile
{
    private final GameProfile profile;

    private ResolvableProfile(GameProfile profile)
    {
        this.profile = profile;
    }

    public static ResolvableProfile createResolved(GameProfile profile)
    {
        return new ResolvableProfile(profile);
    }
}
