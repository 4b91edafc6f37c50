package com.aldeto.mod.core.evolution.spider;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceTitles;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Titles for Spider Evolutions
 */
public class SpiderTitles extends RaceTitles {
    /**
     * Evolutions absent from this map have no fixed title requirement. Each value is a mutable
     * HashSet that the one-argument lookup returns directly.
     */
    private static final Map<SpiderEvolution, Set<String>> EVOLUTION_REQUIREMENTS = new HashMap<>();
    
    static {
        // Poison evolutions require "Poison Technique User" title
        Set<String> smallPoisonReqs = new HashSet<>();
        smallPoisonReqs.add("Poison Technique User");
        EVOLUTION_REQUIREMENTS.put(SpiderEvolution.SMALL_POISON_TARATECT, smallPoisonReqs);
        Set<String> lesserPoisonReqs = new HashSet<>();
        lesserPoisonReqs.add("Poison Technique User");
        EVOLUTION_REQUIREMENTS.put(SpiderEvolution.LESSER_POISON_TARATECT, lesserPoisonReqs);
        
        // Zoa Ele requires "Assassin" title
        Set<String> assassinReqs = new HashSet<>();
        assassinReqs.add("Assassin");
        EVOLUTION_REQUIREMENTS.put(SpiderEvolution.ZOA_ELE, assassinReqs);
        
        // Arachne requires "Ruler of Pride" title
        Set<String> prideReqs = new HashSet<>();
        prideReqs.add("Ruler of Pride");
        EVOLUTION_REQUIREMENTS.put(SpiderEvolution.ARACHNE, prideReqs);
    }
    
    /**
     * Get required titles for evolving to this evolution
     */
    public static Set<String> getEvolutionRequirements(Evolution evolution) {
        if (evolution instanceof SpiderEvolution spiderEvo) {
            // Returns the stored set itself, so callers must not modify it or the requirement
            // table changes for everyone. Unknown or non-spider evolutions get a fresh empty set.
            return EVOLUTION_REQUIREMENTS.getOrDefault(spiderEvo, new HashSet<>());
        }
        return new HashSet<>();
    }
    
    /**
     * Get required titles for evolving to this evolution (with current evolution context)
     */
    public static Set<String> getEvolutionRequirements(Evolution evolution, Evolution current) {
        // A fresh set is built so that adding the poison title below never alters the stored
        // table.
        Set<String> requirements = new HashSet<>();
        
        if (evolution instanceof SpiderEvolution spiderEvo) {
            requirements.addAll(getEvolutionRequirements(spiderEvo));
        }
        
        // Moving from a non-poison taratect to a poison taratect needs the poison title
        if (current instanceof SpiderEvolution currentSpider && evolution instanceof SpiderEvolution targetSpider) {
            // For targets that already list "Poison Technique User", adding it again leaves the
            // set unchanged.
            if (requiresPoisonTechniqueUser(currentSpider, targetSpider)) {
                requirements.add("Poison Technique User");
            }
        }
        
        return requirements;
    }
    
    /**
     * Check if evolution has title requirements
     */
    public static boolean hasEvolutionRequirements(Evolution evolution) {
        // Non-spider evolutions always return false.
        return evolution instanceof SpiderEvolution && EVOLUTION_REQUIREMENTS.containsKey(evolution);
    }
    
    /**
     * Check if evolving from current to target evolution requires Poison Technique User title
     */
    public static boolean requiresPoisonTechniqueUser(SpiderEvolution current, SpiderEvolution target) {
        if (current == null || target == null) return false;
        
        // Matching uses substrings of the lowercased ids. For example, current "taratect" and
        // target "poison_taratect" give true, while the reverse direction or poison to poison
        // gives false.
        String currentId = current.getId().toLowerCase();
        String targetId = target.getId().toLowerCase();
        
        // Current is a non-poison taratect and target is a poison taratect
        return currentId.contains("taratect") && !currentId.contains("poison")
            && targetId.contains("taratect") && targetId.contains("poison");
    }
}
