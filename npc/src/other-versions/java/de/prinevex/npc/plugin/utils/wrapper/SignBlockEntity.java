/*
 * Creates a server-side oak sign block entity at a location and drives it through version-specific
 * reflection: setting its level and allowed editor, reading and replacing its front text, and
 * producing its update packet. Each Mapping annotation pairs a server version range with the
 * member name used there, and methods whose signature changed at V26_3 branch on
 * Versions.isCurrentVersionSmallerThan. Text edits run from getText through SignText.setMessage to
 * setSignText, because setMessage returns a new SignText rather than changing the one it was
 * called on. BlockRegistry and RegisteredBlock only supply the oak sign's default block state for
 * the constructor, and SignTextSlot supplies the front-side argument on V26_3.
 */
package de.prinevex.npc.plugin.utils.wrapper;

import de.prinevex.npc.api.utils.Reflections;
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

@Mapping.WrapList({
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "net.minecraft.world.level.block.entity.SignBlockEntity"),
        @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "net.minecraft.world.level.block.entity.TileEntitySign")
})
public class SignBlockEntity extends Wrapper
{
    public SignBlockEntity(@NotNull Location location)
    {
        // The block state always comes from the oak sign, so every entity built here is an oak
        // sign; the first use of BlockRegistry here also runs its static lookup of OAK_SIGN.
        super(createInstance(SignBlockEntity.class, new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ()), BlockRegistry.OAK_SIGN.defaultBlockState()));
    }

    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "setAllowedPlayerEditor"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
    })
    public void setAllowedPlayerEditor(@NotNull UUID uuid)
    {
        invokeWrappedMethod(uuid);
    }

    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_3, to = Versions.V26_3), path = "getText"),
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "getFrontText"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "k")
    })
    @NotNull
    public SignText getText()
    {
        // Before V26_3 the mapped getter takes no argument and returns the front text; from V26_3
        // getText needs a side, so the FRONT slot handle is passed, and the back text is never
        // read by this method.
        if (Versions.isCurrentVersionSmallerThan(Versions.V26_3))
            return new SignText(this.invokeWrappedMethod());
        else
            return new SignText(this.invokeWrappedMethod(SignTextSlot.FRONT.getHandle()));
    }


    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "setText"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
    })
    public void setSignText(@NotNull SignText signText)
    {
        // Before V26_3 the mapped setter takes the text plus a boolean, passed here as true; from
        // V26_3 it takes the text and the FRONT slot handle instead.
        if (Versions.isCurrentVersionSmallerThan(Versions.V26_3))
            invokeWrappedMethod(signText, true);
        else
            invokeWrappedMethod(signText, SignTextSlot.FRONT.getHandle());
    }

    @Mapping.WrapList({
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "setLevel"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
    })
    public void setLevel(@NotNull World world)
    {
        // Var.getNmsLevel turns the Bukkit World into the server level object the mapped method
        // expects.
        invokeWrappedMethod(Var.getNmsLevel(world));
    }

    @Mapping.WrapList({
            // Fixed entries pin a name to a single version, so V1_21_6 uses u while V1_21_4 and
            // V1_21_5 share s.
            @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "getUpdatePacket"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_21_9, to = Versions.V1_21_11), path = "l"),
            @Mapping(fixed = @Mapping.Fixed(Versions.V1_21_6), path = "u"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_21_4, to = Versions.V1_21_5), path = "s"),
            @Mapping(fixed = @Mapping.Fixed(Versions.V1_21_2), path = "t"),
            @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21), path = "l")
    })
    public PacketWrapper getUpdatePacket()
    {
        // The raw packet is wrapped in CustomPacket so callers get a PacketWrapper.
        return new CustomPacket(invokeWrappedMethod());
    }

    // Instances are created only through getText and setMessage, since the constructor is private.
    @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V26_3), path = "net.minecraft.world.level.block.entity.SignText")
    public static class SignText extends Wrapper
    {
        private SignText(@NotNull Object handle)
        {
            super(handle);
        }

        @Mapping.WrapList({
                @Mapping(range = @Mapping.Range(from = Versions.V26_3, to = Versions.V26_3), path = "asMutable-setLine-asImmutable"),
                @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "setMessage"),
                @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11), path = "a")
        })
        @NotNull
        public SignText setMessage(int i, @NotNull WrappedComponent component)
        {
            // Before V26_3 a single mapped call returns the updated text object; from V26_3 the
            // text is made mutable, edited and made immutable again.
            if (Versions.isCurrentVersionSmallerThan(Versions.V26_3))
                return new SignText(invokeWrappedMethod(i, component));
            else
            {
                // The path holds three chained method names separated by '-'
                String[] methodName = getPath().split("-");
                // With the V26_3 path the split gives asMutable, setLine and asImmutable, so this
                // calls setLine(i, component handle) on the mutable copy and returns the immutable
                // result.
                Object signText = Reflections.invokeMethod(getHandle(), methodName[0]).thenInvoke(methodName[1], i, component.getHandle()).thenInvoke(methodName[2]).get();
                return new SignText(signText);
            }
        }
    }

    @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V26_3), path = "net.minecraft.world.level.block.Blocks")
    private static class BlockRegistry extends Wrapper
    {
        @Mapping.WrapList({
                @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "OAK_SIGN"),
                @Mapping(range = @Mapping.Range(from = Versions.V1_21_9, to = Versions.V1_21_11), path = "db"),
                @Mapping(range = @Mapping.Range(from = Versions.V1_21_5, to = Versions.V1_21_6), path = "cP"),
                @Mapping(range = @Mapping.Range(from = Versions.V1_21_2, to = Versions.V1_21_4), path = "cM"),
                @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21), path = "cE")
        })
        private static final RegisteredBlock OAK_SIGN = new RegisteredBlock(getStaticWrappedFieldValue("OAK_SIGN").orElse(null));

        private BlockRegistry()
        {
            super(null);
        }
    }

    @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V26_3), path = "net.minecraft.world.level.block.Block")
    private static class RegisteredBlock extends Wrapper
    {
        private RegisteredBlock(@NotNull Object handle)
        {
            super(handle);
        }

        @Mapping.WrapList({
                @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_3), path = "defaultBlockState"),
                @Mapping(range = @Mapping.Range(from = Versions.V1_21_2, to = Versions.V1_21_11), path = "m"),
                @Mapping(range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21), path = "o")
        })
        @Nullable
        public Object defaultBlockState()
        {
            // The raw state object is returned unwrapped because the SignBlockEntity constructor
            // passes it straight to createInstance.
            return invokeWrappedMethod();
        }
    }


    // Mapped only for V26_3, and its handles are requested only in the V26_3 branches of getText
    // and setSignText.
    @SuppressWarnings("ImpliedNullable")
    @Mapping(range = @Mapping.Range(from = Versions.V26_3, to = Versions.V26_3), path = "net.minecraft.world.level.block.entity.SignTextSlot")
    public enum SignTextSlot implements Wrapper.EnumWrapper
    {
        @Mapping(range = @Mapping.Range(from = Versions.V26_3, to = Versions.V26_3), path="FRONT")
        FRONT,
        @Mapping(range = @Mapping.Range(from = Versions.V26_3, to = Versions.V26_3), path="BACK")
        BACK;

        @Override
        @NotNull
        public Object getHandle()
        {
            return cast(this);
        }
    }
}
