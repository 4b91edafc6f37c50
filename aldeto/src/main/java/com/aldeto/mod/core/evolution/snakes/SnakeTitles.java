package com.aldeto.mod.core.evolution.snakes;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceTitles;

import java.util.HashSet;
import java.util.Set;

public class SnakeTitles extends RaceTitles {

    /**
     * Returns a fresh mutable empty set each call, so a caller adding to it affects no one else.
     */
    public static Set<String> getEvolutionRequirements(Evolution evolution) {
        // no title requirements by default
        return new HashSet<>();
    }

    /**
     * Evolution-aware requirements lookup for signature parity with other races.
     * Delegates to the generic getEvolutionRequirements(Evolution).
     */
    public static Set<String> getEvolutionRequirements(Evolution target, Evolution current) {
        // The current form is ignored; the result depends only on the target.
        return getEvolutionRequirements(target);
    }

    /**
     * Always false, matching the empty requirement set above.
     */
    public static boolean hasEvolutionRequirements(Evolution evolution) {
        return false;
    }
}
