// Part of the stand-in for the Minecraft server: the display entities (the text display) with their synced data keys.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity
{
    /**
     * The value type is Object here, while the server's scale key holds a Vector3f.
     */
    public static final EntityDataAccessor<Object> DATA_SCALE_ID = new EntityDataAccessor<>(12, "scale");
    public static final EntityDataAccessor<Byte> DATA_BILLBOARD_RENDER_CONSTRAINTS_ID = new EntityDataAccessor<>(15, "billboard");
    public static final EntityDataAccessor<Integer> DATA_BRIGHTNESS_OVERRIDE_ID = new EntityDataAccessor<>(16, "brightness");
    public static final EntityDataAccessor<Float> DATA_VIEW_RANGE_ID = new EntityDataAccessor<>(17, "view_range");

    protected Display(EntityType<?> type, Level level)
    {
        // Unlike the server, this defines no default synced values, so the entity data holds only
        // what callers set.
        super(type, level);
    }

    public static class TextDisplay extends Display
    {
        public static final EntityDataAccessor<Component> DATA_TEXT_ID = new EntityDataAccessor<>(23, "text");
        public static final EntityDataAccessor<Integer> DATA_LINE_WIDTH_ID = new EntityDataAccessor<>(24, "line_width");
        public static final EntityDataAccessor<Integer> DATA_BACKGROUND_COLOR_ID = new EntityDataAccessor<>(25, "background");
        public static final EntityDataAccessor<Byte> DATA_TEXT_OPACITY_ID = new EntityDataAccessor<>(26, "text_opacity");
        public static final EntityDataAccessor<Byte> DATA_STYLE_FLAGS_ID = new EntityDataAccessor<>(27, "style_flags");

        public TextDisplay(EntityType<? extends TextDisplay> type, Level level)
        {
            super(type, level);
        }
    }
}
