/*
 * Maps each monkey form to the skills it starts with, each entry a skill id paired with a number.
 * The table is filled once when the class loads and then only read.
 */
package com.aldeto.mod.core.evolution.monkey;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonkeySkillInstances {

    private static final Map<MonkeyEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS = new HashMap<>();

    static {
        BASE_SKILLS.put(MonkeyEvolution.ANOGRATCH, List.of(
                new RaceSkillInstances.SkillEntry("throw", 1),
                new RaceSkillInstances.SkillEntry("hit", 1),
                new RaceSkillInstances.SkillEntry("spatial_maneuvering", 1),
                new RaceSkillInstances.SkillEntry("cooperation", 5),
                new RaceSkillInstances.SkillEntry("anger", 8),
                new RaceSkillInstances.SkillEntry("revenge", 1)
        ));


    }
    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(MonkeyEvolution evolution) {
        // A form with no entry gets an empty immutable list rather than null.
        return BASE_SKILLS.getOrDefault(evolution, List.of());
    }

    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(MonkeyEvolution evolution) {
        // Always returns an empty list, whatever form is passed in.
        return List.of();
    }

    public static RaceSkillInstances getDefault() {
        // Builds a new anonymous RaceSkillInstances that overrides nothing, so it only has the
        // base type's behaviour. It does not read BASE_SKILLS.
        return new RaceSkillInstances() {};
    }
}
