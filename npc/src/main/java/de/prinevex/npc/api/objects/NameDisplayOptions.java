package de.prinevex.npc.api.objects;

import java.io.Serial;
import java.io.Serializable;

import org.bukkit.entity.TextDisplay;
import org.jetbrains.annotations.NotNull;

/**
 * The settings of the text display that shows an NPC's name. The values are changed in place by
 * the name display menu.
 */
public class NameDisplayOptions implements Serializable
{
    @Serial
    private static final long serialVersionUID = 1L;

    private float[] scale = {1f, 1f, 1f};
    private float viewRange = 1f;
    private int brightness = -1;
    private int lineWidth = 200;
    private TextDisplay.TextAlignment alignment = TextDisplay.TextAlignment.CENTER;
    private boolean seeThrough = false;
    private byte textOpacity = (byte) -1;
    private int backgroundColor = 0x40000000;

    /**
     * Gets the x, y and z scale of the text.
     *
     * @return the three scale values
     */
    public float[] getScale()
    {
        return scale;
    }

    /**
     * Sets the x, y and z scale of the text.
     *
     * @param scale the three scale values
     */
    public void setScale(float[] scale)
    {
        this.scale = scale;
    }

    /**
     * Gets the view range factor of the text display.
     *
     * @return the view range
     */
    public float getViewRange()
    {
        return viewRange;
    }

    /**
     * Sets the view range factor of the text display.
     *
     * @param viewRange the view range
     */
    public void setViewRange(float viewRange)
    {
        this.viewRange = viewRange;
    }

    /**
     * Gets the fixed light level of the text, or -1 when it follows the world's light.
     *
     * @return the brightness
     */
    public int getBrightness()
    {
        return brightness;
    }

    /**
     * Sets the fixed light level of the text; -1 makes it follow the world's light.
     *
     * @param brightness the brightness
     */
    public void setBrightness(int brightness)
    {
        this.brightness = brightness;
    }

    /**
     * Gets the width after which the text wraps.
     *
     * @return the line width
     */
    public int getLineWidth()
    {
        return lineWidth;
    }

    /**
     * Sets the width after which the text wraps.
     *
     * @param lineWidth the line width
     */
    public void setLineWidth(int lineWidth)
    {
        this.lineWidth = lineWidth;
    }

    /**
     * Gets the alignment of the text lines.
     *
     * @return the alignment
     */
    @NotNull
    public TextDisplay.TextAlignment getAlignment()
    {
        return alignment;
    }

    /**
     * Sets the alignment of the text lines.
     *
     * @param alignment the alignment
     */
    public void setAlignment(@NotNull TextDisplay.TextAlignment alignment)
    {
        this.alignment = alignment;
    }

    /**
     * Tells whether the text can be seen through blocks.
     *
     * @return true if the text shows through blocks
     */
    public boolean isSeeThrough()
    {
        return seeThrough;
    }

    /**
     * Sets whether the text can be seen through blocks.
     *
     * @param seeThrough true to show the text through blocks
     */
    public void setSeeThrough(boolean seeThrough)
    {
        this.seeThrough = seeThrough;
    }

    /**
     * Gets the opacity of the text as a signed byte; {@code & 0xFF} gives 0 to 255.
     *
     * @return the opacity
     */
    public byte getTextOpacity()
    {
        return textOpacity;
    }

    /**
     * Sets the opacity of the text.
     *
     * @param textOpacity the opacity as a signed byte
     */
    public void setTextOpacity(byte textOpacity)
    {
        this.textOpacity = textOpacity;
    }

    /**
     * Gets the ARGB colour of the background.
     *
     * @return the background colour
     */
    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    /**
     * Sets the ARGB colour of the background.
     *
     * @param backgroundColor the background colour
     */
    public void setBackgroundColor(int backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Gives a copy of these options.
     *
     * @return the copy
     */
    @NotNull
    public NameDisplayOptions copy()
    {
        NameDisplayOptions copy = new NameDisplayOptions();
        copy.scale = scale.clone();
        copy.viewRange = viewRange;
        copy.brightness = brightness;
        copy.lineWidth = lineWidth;
        copy.alignment = alignment;
        copy.seeThrough = seeThrough;
        copy.textOpacity = textOpacity;
        copy.backgroundColor = backgroundColor;
        return copy;
    }

    /**
     * Holds the options that new names start from. They are edited in the defaults mode of the
     * name display menu and kept while the server runs.
     */
    public static final class NameDisplayDefaults
    {
        private static final NameDisplayOptions INSTANCE = new NameDisplayOptions();

        private NameDisplayDefaults()
        {
        }

        /**
         * Gets the default options.
         *
         * @return the shared default options
         */
        @NotNull
        public static NameDisplayOptions getInstance()
        {
            return INSTANCE;
        }
    }
}
