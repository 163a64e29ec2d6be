// Part of the stand-in for the Minecraft server: Brigadier list of suggestions.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Sorted suggestions that all replace the same range of the input.
 */
public class Suggestions
{
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions)
    {
        this.range = range;
        this.suggestions = suggestions;
    }

    public StringRange getRange()
    {
        return range;
    }

    public List<Suggestion> getList()
    {
        return suggestions;
    }

    public boolean isEmpty()
    {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty()
    {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /**
     * A single input is rebuilt through create here, where Brigadier returns that input as it is;
     * an empty collection still ends at the shared empty result, as in Brigadier.
     */
    public static Suggestions merge(String command, Collection<Suggestions> input)
    {
        List<Suggestion> all = new ArrayList<>();
        for(Suggestions suggestions : input)
            all.addAll(suggestions.getList());
        return create(command, all);
    }

    /**
     * Widens every suggestion to the range that covers them all, drops duplicates and sorts them.
     */
    public static Suggestions create(String command, Collection<Suggestion> suggestions)
    {
        if(suggestions.isEmpty())
            return EMPTY;

        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for(Suggestion suggestion : suggestions)
        {
            start = Math.min(start, suggestion.getRange().getStart());
            end = Math.max(end, suggestion.getRange().getEnd());
        }
        StringRange range = StringRange.between(start, end);

        Set<Suggestion> expanded = new LinkedHashSet<>();
        for(Suggestion suggestion : suggestions)
            expanded.add(suggestion.expand(command, range));
        List<Suggestion> sorted = new ArrayList<>(expanded);
        sorted.sort(null);
        return new Suggestions(range, sorted);
    }
}
