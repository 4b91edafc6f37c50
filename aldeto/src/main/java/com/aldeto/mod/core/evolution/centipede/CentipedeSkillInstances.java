package com.aldeto.mod.core.evolution.centipede;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Centipede-specific skill instances.
 * Defines natural abilities for each centipede evolution.
 */
public class CentipedeSkillInstances {

    /**
     * Filled once in the static block and only read afterwards. The stored lists come from List.of
     * and cannot be modified.
     */
    private static final Map<CentipedeEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS = new HashMap<>();

    static {
        // ==================== F-RANK (ELROE FERECT) ====================

        BASE_SKILLS.put(CentipedeEvolution.ELROE_FERECT, List.of(
            new RaceSkillInstances.SkillEntry("paralysis_attack", 1),
            new RaceSkillInstances.SkillEntry("paralysis_resistance", 1)
        ));
    }

    /**
     * Gets base skills for a specific evolution.
     * 
     * @param evolution The centipede evolution
     * @return List of skill entries
     */
    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(CentipedeEvolution evolution) {
        // An evolution with no entry, including null, gets an empty immutable list instead of
        // null.
        return BASE_SKILLS.getOrDefault(evolution, List.of());
    }

    /**
     * Gets evolution bonus skills (currently none for Centipede).
     * 
     * @param evolution The centipede evolution
     * @return Empty list
     */
    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(CentipedeEvolution evolution) {
        return List.of();
    }

    /**
     * Creates a default skill instance set.
     */
    public static RaceSkillInstances getDefault() {
        // Builds a new anonymous instance on every call. The result does not depend on any
        // evolution.
        return new RaceSkillInstances() {};
    }
}
