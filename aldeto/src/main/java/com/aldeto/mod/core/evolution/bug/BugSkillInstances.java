package com.aldeto.mod.core.evolution.bug;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bug-specific skill instances.
 * Defines natural abilities for each bug evolution.
 */
public class BugSkillInstances {

    /**
     * Filled once in the static block and only read afterwards. The stored lists come from List.of
     * and cannot be modified.
     */
    private static final Map<BugEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS = new HashMap<>();

    static {
        // ==================== F-RANK (ELROE GASTRUCH) ====================

        BASE_SKILLS.put(BugEvolution.ELROE_GASTRUCH, List.of(
            new RaceSkillInstances.SkillEntry("rot_attack", 5),
            new RaceSkillInstances.SkillEntry("rot_resistance", 5)
        ));
    }

    /**
     * Gets base skills for a specific evolution.
     * 
     * @param evolution The bug evolution
     * @return List of skill entries
     */
    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(BugEvolution evolution) {
        // An evolution with no entry, including null, gets an empty immutable list instead of
        // null.
        return BASE_SKILLS.getOrDefault(evolution, List.of());
    }

    /**
     * Gets evolution bonus skills (currently none for Bug).
     * 
     * @param evolution The bug evolution
     * @return Empty list
     */
    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(BugEvolution evolution) {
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
