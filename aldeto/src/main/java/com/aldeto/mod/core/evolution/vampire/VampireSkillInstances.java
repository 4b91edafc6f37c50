/*
 * Holds the starting skill list for each vampire evolution stage, filled once in a static
 * initializer, plus a second lookup map for skills granted on evolving.
 */
package com.aldeto.mod.core.evolution.vampire;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines default skill instances for each vampire evolution stage.
 */
public class VampireSkillInstances {

    /**
     * The map values come from List.of, which is unmodifiable, so callers of getBaseSkills cannot
     * add to the stored entries.
     */
    private static final Map<VampireEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS = new HashMap<>();
    private static final Map<VampireEvolution, List<RaceSkillInstances.SkillEntry>> EVOLUTION_BONUSES = new HashMap<>();

    static {
        // Vampire base skills
        BASE_SKILLS.put(VampireEvolution.VAMPIRE, List.of(
                new RaceSkillInstances.SkillEntry("vampire", 1),
                new RaceSkillInstances.SkillEntry("strength", 1)
        ));
    }

    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(VampireEvolution evolution) {
        // Stages without an entry get an empty list instead of null; getEvolutionBonusSkills uses
        // the same fallback.
        return BASE_SKILLS.getOrDefault(evolution, Collections.emptyList());
    }

    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(VampireEvolution evolution) {
        return EVOLUTION_BONUSES.getOrDefault(evolution, Collections.emptyList());
    }
}
