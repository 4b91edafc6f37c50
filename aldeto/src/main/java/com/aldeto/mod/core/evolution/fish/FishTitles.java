/*
 * Fish forms need no titles to evolve: each lookup returns a new empty set, and
 * hasEvolutionRequirements is always false.
 */
package com.aldeto.mod.core.evolution.fish;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceTitles;

import java.util.HashSet;
import java.util.Set;

public class FishTitles extends RaceTitles {

    public static Set<String> getEvolutionRequirements(Evolution evolution) {
        return new HashSet<>();
    }

    public static Set<String> getEvolutionRequirements(Evolution evolution, Evolution current) {
        // The current form is ignored.
        return getEvolutionRequirements(evolution);
    }

    public static boolean hasEvolutionRequirements(Evolution evolution) {
        return false;
    }
}
