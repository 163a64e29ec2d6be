package de.prinevex.npc.api.utils;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;
import de.prinevex.npc.api.wrapper.objects.WrappedCommandSourceStack;
import de.prinevex.npc.api.wrapper.objects.WrappedComponent;
import de.prinevex.npc.api.wrapper.objects.WrappedEntity;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Small helpers for casts and for moving between Bukkit and server objects.
 */
public final class Var
{
    private Var()
    {
    }

    /**
     * Casts a value to the type the caller expects, without a check.
     *
     * @param object the value.
     * @return the same value.
     */
    @SuppressWarnings("unchecked")
    public static <T> T unsafeCast(@Nullable Object object)
    {
        return (T) object;
    }

    /**
     * Converts a server item stack to a Bukkit copy through the server's {@code CraftItemStack}.
     *
     * @param nmsItemStack the server item stack.
     * @return the Bukkit copy.
     */
    @NotNull
    public static ItemStack fromNmsItemStack(@NotNull Object nmsItemStack)
    {
        // The implementation package is the one of the running server class.
        Class<?> craftItemStack = Reflections.forName(Bukkit.getServer().getClass().getPackageName() + ".inventory.CraftItemStack");
        return (ItemStack) Reflections.invokeStaticMethod(craftItemStack, "asBukkitCopy", nmsItemStack).get();
    }

    /**
     * Gets the server level behind a Bukkit world.
     *
     * @param world the world.
     * @return the server level.
     */
    @NotNull
    public static Object getNmsLevel(@NotNull World world)
    {
        return Reflections.invokeMethod(world, "getHandle").get();
    }

    /**
     * Resolves the selectors and scores inside a component for the given entity, as commands do.
     *
     * @param source    the command source that resolves the component.
     * @param component the component.
     * @param entity    the entity the component is resolved for, may be null.
     * @param depth     the nesting depth.
     * @return the resolved component.
     * @throws CommandSyntaxException if a selector in the component is invalid.
     */
    @NotNull
    public static WrappedComponent updateForEntity(@NotNull WrappedCommandSourceStack source, @NotNull WrappedComponent component, @Nullable WrappedEntity<?> entity, int depth) throws CommandSyntaxException
    {
        return WrappedComponent.fromHandle(ComponentUtils.updateForEntity(source, component, entity, depth));
    }

    /**
     * The server class that resolves components.
     */
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "net.minecraft.network.chat.ComponentUtils")
    private static final class ComponentUtils
    {
        @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "updateForEntity")
        private static Object updateForEntity(WrappedCommandSourceStack source, WrappedComponent component, @Nullable WrappedEntity<?> entity, int depth)
        {
            // A null entity is passed on as a null handle.
            return Wrapper.invokeStaticWrappedMethod(source, component, entity, depth);
        }
    }
}
