/*
 * Holds the starting skills of each basilisk stage as id and level pairs, and returns empty
 * defaults for bonus skills and skill instances.
 */
package com.aldeto.mod.core.evolution.basilisk;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasiliskSkillInstances {

    /**
     * Filled once in the static block. List.of makes each list immutable, so callers cannot add
     * skills to it.
     */
    private static final Map<BasiliskEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS = new HashMap<>();
    static {
        BASE_SKILLS.put(BasiliskEvolution.ELROE_BASILISK, List.of(
                new RaceSkillInstances.SkillEntry("petrifying_demon_eye", 1),
                new RaceSkillInstances.SkillEntry("poison_attack", 1),
                new RaceSkillInstances.SkillEntry("expel", 1),
                new RaceSkillInstances.SkillEntry("magic_power_perception", 1),
                new RaceSkillInstances.SkillEntry("magic_power_operation", 1),
                new RaceSkillInstances.SkillEntry("earth_magic", 1),
                new RaceSkillInstances.SkillEntry("night_vision", 10),
                new RaceSkillInstances.SkillEntry("vision_expansion", 1),
                new RaceSkillInstances.SkillEntry("petrification_resistance", 1),
                new RaceSkillInstances.SkillEntry("poison_resistance", 1)
        ));
    }

    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(BasiliskEvolution evo) {
        // A stage with no entry, including null, yields an empty immutable list rather than null.
        return BASE_SKILLS.getOrDefault(evo, List.of());
    }

    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(BasiliskEvolution evo) {
        // Ignores the stage, since no basilisk stage grants extra skills on evolving.
        return List.of();
    }

    public static RaceSkillInstances getDefault() {
        // Each call builds a new anonymous RaceSkillInstances with no overrides of its own.
        return new RaceSkillInstances() {};
    }
}
