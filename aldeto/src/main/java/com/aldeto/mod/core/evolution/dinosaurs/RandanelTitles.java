package com.aldeto.mod.core.evolution.dinosaurs;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceTitles;

import java.util.HashSet;
import java.util.Set;

public class RandanelTitles extends RaceTitles {

    /**
     * Returns the titles required for a Randanel evolution.
     * Currently none are required.
     */
    public static Set<String> getEvolutionRequirements(Evolution evolution) {
        // A new mutable empty set on each call, so hasEvolutionRequirements currently returns
        // false for every evolution.
        return new HashSet<>();
    }

    /**
     * Variant with prior evolution context.
     */
    public static Set<String> getEvolutionRequirements(Evolution evolution,
                                                       Evolution previousEvolution) {
        // previousEvolution is ignored; the result depends only on evolution.
        return getEvolutionRequirements(evolution);
    }

    /**
     * Checks if an evolution requires specific titles.
     */
    public static boolean hasEvolutionRequirements(Evolution evolution) {
        return !getEvolutionRequirements(evolution).isEmpty();
    }
}
