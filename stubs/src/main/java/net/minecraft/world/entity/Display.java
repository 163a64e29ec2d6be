// Part of the stand-in for the Minecraft server: the display entities (the text display).
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity
{
    protected Display(EntityType<?> type, Level level)
    {
        super(type, level);
    }

    public static class TextDisplay extends Display
    {
        private Component text = Component.empty();

        public TextDisplay(EntityType<? extends TextDisplay> type, Level level)
        {
            super(type, level);
        }

        public Component getText()
        {
            return text;
        }

        public void setText(Component text)
        {
            this.text = text;
        }
    }
}
