// Part of the stand-in for the Minecraft server: Brigadier place where suggestions start.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/**
 * The node whose children are offered at the cursor, and where the suggested text starts.
 */
public record SuggestionContext<S>(CommandNode<S> parent, int startPos)
{
}
