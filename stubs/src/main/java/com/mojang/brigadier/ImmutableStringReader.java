// Part of the stand-in for the Minecraft server: Brigadier read-only view of the input.
package com.mojang.brigadier;

public interface ImmutableStringReader
{
    String getString();

    int getCursor();

    int getTotalLength();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();
}
