/*
 * Stores the frog skill lists in two maps filled once by the static initializer: starting skills
 * keyed by form, and skills granted on evolving into a form. Lookups fall back to an empty list,
 * so ELROE_GEAFROG has no base entry and ELROE_FROG has no bonus entry.
 */
package com.aldeto.mod.core.evolution.frog;

import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.RaceSkillInstances.SkillEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrogSkillInstances {
    private static final Map<FrogEvolution, List<SkillEntry>> BASE_SKILLS = new HashMap<>();
    private static final Map<FrogEvolution, List<SkillEntry>> EVOLUTION_BONUSES = new HashMap<>();

    static {
        BASE_SKILLS.put(FrogEvolution.ELROE_FROG, List.of(
                new SkillEntry("poison_synthesis", 1), new SkillEntry("acid_attack", 1),
                new SkillEntry("expel", 1), new SkillEntry("night_vision", 6),
                new SkillEntry("poison_resistance", 1), new SkillEntry("acid_resistance", 1)
        ));

        EVOLUTION_BONUSES.put(FrogEvolution.ELROE_GEAFROG, List.of(
                new SkillEntry("poison_synthesis", 2), new SkillEntry("acid_attack", 2),
                new SkillEntry("expel", 3), new SkillEntry("night_vision", 7),
                new SkillEntry("poison_resistance", 2), new SkillEntry("acid_resistance", 2),
                new SkillEntry("swim", 1), new SkillEntry("heat_nullification", 1)
        ));
    }

    public static List<SkillEntry> getBaseSkills(FrogEvolution evolution) {
        // HashMap accepts a null key, so a null evolution also gets the empty list instead of an
        // exception.
        return BASE_SKILLS.getOrDefault(evolution, List.of());
    }

    public static List<SkillEntry> getEvolutionBonusSkills(FrogEvolution evolution) {
        return EVOLUTION_BONUSES.getOrDefault(evolution, List.of());
    }

    public static RaceSkillInstances getDefault() {
        // Returns a fresh empty anonymous instance on each call, unrelated to the map contents.
        return new RaceSkillInstances() {};
    }
}
