/*
 * Reports that frog evolutions have no title requirements: each query returns a new empty set or
 * false, and the two-argument overload ignores the current form.
 */
package com.aldeto.mod.core.evolution.frog;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceTitles;

import java.util.HashSet;
import java.util.Set;

public class FrogTitles extends RaceTitles {
    public static Set<String> getEvolutionRequirements(Evolution evolution) {
        return new HashSet<>();
    }

    public static Set<String> getEvolutionRequirements(Evolution evolution, Evolution current) {
        return getEvolutionRequirements(evolution);
    }

    public static boolean hasEvolutionRequirements(Evolution evolution) {
        return false;
    }
}
