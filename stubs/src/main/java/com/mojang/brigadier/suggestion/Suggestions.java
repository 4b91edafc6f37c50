// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions: not the real code; only what this project uses, with plain bodies.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The finished list of suggestion texts. */
public class Suggestions {
    private final List<String> texts;

    public Suggestions(List<String> texts) {
        this.texts = List.copyOf(texts);
    }

    public List<String> getTexts() {
        return texts;
    }
}
