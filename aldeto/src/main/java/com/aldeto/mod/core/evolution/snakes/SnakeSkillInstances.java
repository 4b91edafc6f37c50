package com.aldeto.mod.core.evolution.snakes;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Snake skill instances.
 * Skills are defined as skill ID + level.
 */
public class SnakeSkillInstances {

    // Base skills for each snake evolution stage
    private static final Map<SnakeEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS = new HashMap<>();

    static {
        // Elroe Baladorado skills
        BASE_SKILLS.put(SnakeEvolution.ELROE_BALADORADO, List.of(
                new RaceSkillInstances.SkillEntry("poison_fang", 5),
                new RaceSkillInstances.SkillEntry("dragon_scales", 1),
                new RaceSkillInstances.SkillEntry("night_vision", 7),
                new RaceSkillInstances.SkillEntry("heat_perception", 4),
                new RaceSkillInstances.SkillEntry("poison_resistance", 5)
        ));
    }

    /**
     * Gets the base skills for a given snake evolution stage.
     */
    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(SnakeEvolution evolution) {
        // A form with no entry gets an empty immutable list, never null. Only ELROE_BALADORADO has
        // entries.
        return BASE_SKILLS.getOrDefault(evolution, List.of());
    }

    /**
     * Gets additional skill bonuses provided when reaching an evolution.
     */
    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(SnakeEvolution evolution) {
        // Always an empty immutable list for every snake form.
        return List.of();
    }

    /**
     * Returns a default snake-specific RaceSkillInstances implementation.
     */
    public static RaceSkillInstances getDefault() {
        // A new instance on every call. It overrides nothing, so all behaviour comes from
        // RaceSkillInstances.
        return new RaceSkillInstances() {
        };
    }
}
