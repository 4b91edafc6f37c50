/*
 * Reports title requirements for evolving into a bee form; for every input, both lookups return a
 * new, empty, mutable set and the boolean check returns false.
 */
package com.aldeto.mod.core.evolution.bee;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceTitles;

import java.util.HashSet;
import java.util.Set;

public class BeeTitles extends RaceTitles {

    public static Set<String> getEvolutionRequirements(Evolution evolution) {
        // The pattern match sends bee forms to the BeeEvolution overload; anything else, including
        // null, falls through to an empty set.
        if (evolution instanceof BeeEvolution beeEvo) {
            return getEvolutionRequirements(beeEvo);
        }
        return new HashSet<>();
    }

    public static Set<String> getEvolutionRequirements(BeeEvolution evolution) {
        return new HashSet<>();
    }

    public static boolean hasEvolutionRequirements(Evolution evolution) {
        if (evolution instanceof BeeEvolution) {
            // Finjicote - High Finjicote olmak için herhangi bir title gerekmiyor
            return false;
        }
        return false;
    }
}
