package de.prinevex.npc.api.wrapper.objects;

import de.prinevex.npc.api.objects.NameDisplayOptions;
import de.prinevex.npc.api.utils.Var;
import de.prinevex.npc.api.utils.Versions;
import de.prinevex.npc.api.wrapper.Mapping;
import de.prinevex.npc.api.wrapper.Wrapper;

import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;
import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for a text display that only exists through packets, such as the name tag above an NPC.
 */
@Mapping(
        range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
        path = "net.minecraft.world.entity.Display$TextDisplay"
)
public class WrappedTextDisplay extends WrappedEntity.WrappedNameTag<TextDisplay>
{
    // The synced data accessors; those of the display base class are found through the text
    // display class as well.
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DATA_TEXT_ID")
    private static final Object DATA_TEXT_ID = getStaticWrappedFieldValue("DATA_TEXT_ID").orElse(null);
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DATA_LINE_WIDTH_ID")
    private static final Object DATA_LINE_WIDTH_ID = getStaticWrappedFieldValue("DATA_LINE_WIDTH_ID").orElse(null);
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DATA_BACKGROUND_COLOR_ID")
    private static final Object DATA_BACKGROUND_COLOR_ID = getStaticWrappedFieldValue("DATA_BACKGROUND_COLOR_ID").orElse(null);
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DATA_TEXT_OPACITY_ID")
    private static final Object DATA_TEXT_OPACITY_ID = getStaticWrappedFieldValue("DATA_TEXT_OPACITY_ID").orElse(null);
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DATA_STYLE_FLAGS_ID")
    private static final Object DATA_STYLE_FLAGS_ID = getStaticWrappedFieldValue("DATA_STYLE_FLAGS_ID").orElse(null);
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DATA_SCALE_ID")
    private static final Object DATA_SCALE_ID = getStaticWrappedFieldValue("DATA_SCALE_ID").orElse(null);
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DATA_VIEW_RANGE_ID")
    private static final Object DATA_VIEW_RANGE_ID = getStaticWrappedFieldValue("DATA_VIEW_RANGE_ID").orElse(null);
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DATA_BRIGHTNESS_OVERRIDE_ID")
    private static final Object DATA_BRIGHTNESS_OVERRIDE_ID = getStaticWrappedFieldValue("DATA_BRIGHTNESS_OVERRIDE_ID").orElse(null);
    @Mapping(range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2), path = "DATA_BILLBOARD_RENDER_CONSTRAINTS_ID")
    private static final Object DATA_BILLBOARD_RENDER_CONSTRAINTS_ID = getStaticWrappedFieldValue("DATA_BILLBOARD_RENDER_CONSTRAINTS_ID").orElse(null);

    /**
     * Creates a new wrapped object.
     *
     * @param handle The handle to be wrapped.
     */
    WrappedTextDisplay(Object handle)
    {
        super(handle);
    }

    /**
     * Creates a new text display that is not added to the world.
     *
     * @param location The location of the display.
     * @return the wrapped text display.
     */
    @NotNull
    public static WrappedTextDisplay create(@NotNull Location location)
    {
        WrappedTextDisplay display = new WrappedTextDisplay(createInstance(WrappedTextDisplay.class, EntityTypes.TEXT_DISPLAY, Var.getNmsLevel(location.getWorld())));
        display.moveTo(location);
        return display;
    }

    /**
     * Sets the text and the display options. The text always turns to face the viewer, as a name
     * tag does.
     *
     * @param component The text.
     * @param options   The display options.
     * @return the entity data with the new values.
     */
    @Override
    public WrappedEntityData applyData(WrappedComponent component, @NotNull NameDisplayOptions options)
    {
        WrappedEntityData data = getEntityData();
        data.set(DATA_TEXT_ID, component);
        data.set(DATA_LINE_WIDTH_ID, options.getLineWidth());
        data.set(DATA_BACKGROUND_COLOR_ID, options.getBackgroundColor());
        data.set(DATA_TEXT_OPACITY_ID, options.getTextOpacity());
        // Style flags: 0x02 shows the text through blocks, 0x08 aligns it left and 0x10 right.
        int flags = (options.isSeeThrough() ? 0x02 : 0) | switch(options.getAlignment())
        {
            case LEFT -> 0x08;
            case RIGHT -> 0x10;
            default -> 0;
        };
        data.set(DATA_STYLE_FLAGS_ID, (byte) flags);
        float[] scale = options.getScale();
        data.set(DATA_SCALE_ID, new Vector3f(scale[0], scale[1], scale[2]));
        data.set(DATA_VIEW_RANGE_ID, options.getViewRange());
        // The override packs the block light into bits 4 to 7 and the sky light into bits 20 to 23.
        int brightness = options.getBrightness();
        data.set(DATA_BRIGHTNESS_OVERRIDE_ID, brightness < 0 ? -1 : brightness << 4 | brightness << 20);
        // Billboard constraint 3 is the centre one, which turns the text to the viewer.
        data.set(DATA_BILLBOARD_RENDER_CONSTRAINTS_ID, (byte) 3);
        return data;
    }

    /**
     * The vector type of the display scale.
     */
    @Mapping(
            range = @Mapping.Range(from = Versions.V26_1, to = Versions.V26_2),
            path = "org.joml.Vector3f"
    )
    private static final class Vector3f extends Wrapper
    {
        private Vector3f(float x, float y, float z)
        {
            super(createInstance(Vector3f.class, x, y, z));
        }
    }
}
