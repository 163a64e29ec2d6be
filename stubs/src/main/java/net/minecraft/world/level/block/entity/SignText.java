// Part of the stand-in for the Minecraft server: the four lines of one side of a sign (unchangeable; setMessage gives a new one).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

public class SignText
{
    private final Component[] messages;

    public SignText()
    {
        this(new Component[]{Component.empty(), Component.empty(), Component.empty(), Component.empty()});
    }

    private SignText(Component[] messages)
    {
        this.messages = messages;
    }

    public SignText setMessage(int index, Component message)
    {
        Component[] copy = Arrays.copyOf(messages, messages.length);
        copy[index] = message;
        return new SignText(copy);
    }

    @Override
    public String toString()
    {
        return String.join("|", Arrays.stream(messages).map(Component::getString).toList());
    }
}
