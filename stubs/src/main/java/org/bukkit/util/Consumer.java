// Part of the stand-in for the Minecraft server: Bukkit's own callback type.
package org.bukkit.util;

public interface Consumer<T>
{
    void accept(T t);
}
