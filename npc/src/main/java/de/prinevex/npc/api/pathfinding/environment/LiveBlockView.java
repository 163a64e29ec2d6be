/*
 * Answers block-shape queries straight from the live world on every call, returning an empty
 * profile for air or out-of-range heights and otherwise delegating to BlockProfile.of with the
 * block's data and position.
 */
package de.prinevex.npc.api.pathfinding.environment;

import org.bukkit.Material;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/**
 * A {@link BlockView} that reads blocks directly from the live world.
 */
public final class LiveBlockView extends BlockView {

    public LiveBlockView(@NotNull World world) {
        super(world);
    }

    @Override
    @NotNull
    public BlockProfile profileAt(int x, int y, int z) {
        // getMaxY() is exclusive, so y equal to it already counts as outside.
        if (y < getMinY() || y >= getMaxY()) return BlockProfile.EMPTY;
        World world = getWorld();
        Material type = world.getType(x, y, z);
        // Checking the type first lets air return before any block data is read.
        if (type.isAir()) return BlockProfile.EMPTY;
        return BlockProfile.of(world.getBlockData(x, y, z), world, x, y, z);
    }
}
