/*
 * Gives the set of title strings that a slime evolution requires, and an empty set for any other
 * evolution, including null, since instanceof is then false.
 */
package com.aldeto.mod.tensura.evolution.slime;

import com.aldeto.mod.core.evolution.Evolution;

import java.util.HashSet;
import java.util.Set;

/**
 * Title requirements for Slime evolutions.
 */
public class SlimeTitles {

    public static Set<String> getEvolutionRequirements(Evolution evolution) {
        if (evolution instanceof SlimeEvolution slime) {
            return getSlimeRequirements(slime);
        }
        // Each call builds a new mutable set rather than sharing one.
        return new HashSet<>();
    }

    private static Set<String> getSlimeRequirements(SlimeEvolution evolution) {
        Set<String> reqs = new HashSet<>();
        // This statement switch has no default, so any stage without a case gets an empty set.
        switch (evolution) {
            case SLIME:
            case MASSIVE_SLIME:
            case DEVIL_SLIME:
                // No special titles required
                break;
            case LORD_SLIME:
                reqs.add("Demon Lord");
                break;
        }
        return reqs;
    }
}
