package com.aldeto.mod.core.evolution.centipede;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceTitles;

import java.util.HashSet;
import java.util.Set;

/**
 * Titles system for Centipede evolution requirements.
 * 
 * All methods are static and work directly with CentipedeEvolution.
 */
public class CentipedeTitles extends RaceTitles {

    /**
     * Gets the required titles for a specific evolution change.
     * Returns empty set if no special requirements.
     * 
     * @param evolution The target evolution
     * @return Set of required title IDs
     */
    public static Set<String> getEvolutionRequirements(Evolution evolution) {
        // The pattern match is false for null and for other races' evolutions, which both get a
        // new empty set.
        if (evolution instanceof CentipedeEvolution centipedeEvo) {
            return getEvolutionRequirements(centipedeEvo);
        }
        return new HashSet<>();
    }

    public static Set<String> getEvolutionRequirements(CentipedeEvolution evolution) {
        // A new mutable set is returned on each call, so callers may add to it freely.
        Set<String> requirements = new HashSet<>();
        
        // No evolution requirements defined yet

        return requirements;
    }
    
    /**
     * Checks if an evolution change has any title requirements
     * 
     * @param target The target evolution
     * @return true if there are title requirements
     */
    public static boolean hasEvolutionRequirements(Evolution target) {
        if (target instanceof CentipedeEvolution) {}
        
        // Always returns false, whatever the target is, including null.
        return false;
    }
}
