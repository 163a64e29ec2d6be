/*
 * Wraps a server-side ender dragon handle so that callers can read the entity IDs of its body
 * parts. The Mapping annotations give the class path and the parts field name for each server
 * version. getSubIds reads that field reflectively and wraps each element as a plain
 * WrappedEntity. Each part's ID then comes from its Bukkit entity.
 */
package de.prinevex.npc.api.wrapper.objects;

import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;

import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.EnderDragon;

/**
 * Wrapper for the {@link EnderDragon} entity.
 */
@Mapping.WrapList({
        // The entry whose range contains the running version supplies the class path, since the
        // class was renamed between the two ranges.
        @Mapping(
                range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                path = "net.minecraft.world.entity.boss.enderdragon.EnderDragon"
        ),
        @Mapping(
                range = @Mapping.Range(from = Versions.V1_20_6, to = Versions.V1_21_11),
                path = "net.minecraft.world.entity.boss.EntityEnderDragon"
        )
})
public class WrappedEnderDragon extends WrappedEntity<EnderDragon>
{
    /**
     * Creates a new wrapped object.
     *
     * @param handle The handle to be wrapped.
     */
    WrappedEnderDragon(Object handle)
    {
        // The parent constructor already calls getBoundingBox on the handle to store the default
        // box, so the handle must be a live entity object.
        super(handle);
    }

    /**
     * Gets a list of additional EnderDragon part IDs.
     *
     * @return a list of additional EnderDragon part IDs.
     */
    @Mapping.WrapList({
            // Each fixed entry matches one version only, so the same short name, such as ck, can
            // appear for unrelated versions without clashing.
            @Mapping(
                    range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
                    path = "subEntities"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_11),
                    path = "cF"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_9),
                    path = "cD"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_6),
                    path = "cu"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_5),
                    path = "bS"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_4),
                    path = "cj"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21_2),
                    path = "ck"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_21),
                    path = "co"
            ),
            @Mapping(
                    fixed = @Mapping.Fixed(Versions.V1_20_6),
                    path = "ck"
            )
    })
    public List<Integer> getSubIds()
    {
        Object[] subParts = (Object[]) getWrappedFieldValue();
        // IDs keep the array's order, for example three parts give three IDs, and an empty array
        // gives an empty unmodifiable list.
        return Arrays.stream(subParts).map(object -> new WrappedEntity<>(object).getId()).toList();
    }
}
