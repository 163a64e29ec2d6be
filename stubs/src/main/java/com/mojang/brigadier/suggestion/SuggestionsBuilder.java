// Part of the stand-in for the Minecraft server: Brigadier collector of suggestions.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Collects suggestions for the input from start to its end, the part that is being typed.
 */
public class SuggestionsBuilder
{
    private final String input;
    private final String inputLowerCase;
    private final int start;
    private final String remaining;
    private final String remainingLowerCase;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, String inputLowerCase, int start)
    {
        this.input = input;
        this.inputLowerCase = inputLowerCase;
        this.start = start;
        this.remaining = input.substring(start);
        this.remainingLowerCase = inputLowerCase.substring(start);
    }

    public String getInput()
    {
        return input;
    }

    public int getStart()
    {
        return start;
    }

    public String getRemaining()
    {
        return remaining;
    }

    public String getRemainingLowerCase()
    {
        return remainingLowerCase;
    }

    public Suggestions build()
    {
        return Suggestions.create(input, result);
    }

    public CompletableFuture<Suggestions> buildFuture()
    {
        return CompletableFuture.completedFuture(build());
    }

    /**
     * Adds a suggestion unless it is exactly what is typed already.
     */
    public SuggestionsBuilder suggest(String text)
    {
        return suggest(text, (Message) null);
    }

    public SuggestionsBuilder suggest(String text, Message tooltip)
    {
        if(!text.equals(remaining))
            result.add(new Suggestion(StringRange.between(start, input.length()), text, tooltip));
        return this;
    }

    public SuggestionsBuilder suggest(int value)
    {
        result.add(new Suggestion(StringRange.between(start, input.length()), Integer.toString(value), null, value));
        return this;
    }

    public SuggestionsBuilder createOffset(int start)
    {
        return new SuggestionsBuilder(input, inputLowerCase, start);
    }

    public SuggestionsBuilder restart()
    {
        return createOffset(start);
    }
}
