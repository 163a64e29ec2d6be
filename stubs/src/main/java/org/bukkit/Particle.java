// Part of the stand-in for the Minecraft server: particle kinds.
package org.bukkit;

public enum Particle
{
    DUST(DustOptions.class), FLAME(Void.class), SOUL_FIRE_FLAME(Void.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType)
    {
        this.dataType = dataType;
    }

    /** The type of the extra data the particle takes, {@code Void} for none. */
    public Class<?> getDataType()
    {
        return dataType;
    }

    /** Colour and size of a dust particle. */
    public static class DustOptions
    {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size)
        {
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
