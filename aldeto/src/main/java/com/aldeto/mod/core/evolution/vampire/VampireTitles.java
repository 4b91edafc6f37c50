/*
 * Returns the title requirements for an evolution; both paths, vampire or not, return a new,
 * empty, mutable HashSet that callers may add to.
 */
package com.aldeto.mod.core.evolution.vampire;

import com.aldeto.mod.core.evolution.Evolution;

import java.util.HashSet;
import java.util.Set;

public class VampireTitles {
    public static Set<String> getEvolutionRequirements(Evolution evolution) {
        if (evolution instanceof VampireEvolution vampEvo) return getVampireRequirements(vampEvo);
        return new HashSet<>();
    }

    private static Set<String> getVampireRequirements(VampireEvolution evolution) {
        return new HashSet<>();
    }
}
