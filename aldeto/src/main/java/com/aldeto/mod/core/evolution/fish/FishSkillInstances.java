/*
 * Keeps the fish form's skill tables in two maps filled once at class load, where each entry is a
 * skill id and a level; only base skills are defined.
 */
package com.aldeto.mod.core.evolution.fish;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FishSkillInstances {

    private static final Map<FishEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS = new HashMap<>();
    /**
     * Nothing is ever put here, so getEvolutionBonusSkills always returns an empty list.
     */
    private static final Map<FishEvolution, List<RaceSkillInstances.SkillEntry>> EVOLUTION_BONUSES = new HashMap<>();

    static {
        BASE_SKILLS.put(FishEvolution.ELROE_DAZNATCH, List.of(
                new RaceSkillInstances.SkillEntry("poison_attack", 5),
                new RaceSkillInstances.SkillEntry("poison_synthesis", 5),
                new RaceSkillInstances.SkillEntry("throw", 7),
                new RaceSkillInstances.SkillEntry("night_vision", 8),
                new RaceSkillInstances.SkillEntry("poison_resistance", 5)
        ));
    }

    public static RaceSkillInstances getDefault() {
        return new RaceSkillInstances() {};
    }

    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(FishEvolution evolution) {
        // HashMap accepts a null key, so a null evolution gets the empty default instead of an
        // exception.
        return BASE_SKILLS.getOrDefault(evolution, List.of());
    }

    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(FishEvolution evolution) {
        return EVOLUTION_BONUSES.getOrDefault(evolution, List.of());
    }
}
