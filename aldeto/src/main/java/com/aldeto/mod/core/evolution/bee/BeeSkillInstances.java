/*
 * Holds per-form skill lists as name and level pairs. A starting set is keyed by the base form and
 * a bonus set by the evolved form, and both are filled once in the static block and only read
 * afterwards.
 */
package com.aldeto.mod.core.evolution.bee;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeeSkillInstances {

    private static final Map<BeeEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS = new HashMap<>();
    private static final Map<BeeEvolution, List<RaceSkillInstances.SkillEntry>> EVOLUTION_BONUSES = new HashMap<>();

    static {
        // Only FINJICOTE has base skills and only HIGH_FINJICOTE has bonuses, so looking up the
        // other form in either map gives an empty list.
        BASE_SKILLS.put(BeeEvolution.FINJICOTE, List.of(
                new RaceSkillInstances.SkillEntry("poison_sting", 1),
                new RaceSkillInstances.SkillEntry("flight", 3),
                new RaceSkillInstances.SkillEntry("poison_resistance", 1)
        ));

        EVOLUTION_BONUSES.put(BeeEvolution.HIGH_FINJICOTE, List.of(
                new RaceSkillInstances.SkillEntry("poison_sting", 5),
                new RaceSkillInstances.SkillEntry("flight", 7),
                new RaceSkillInstances.SkillEntry("cooperation", 1),
                new RaceSkillInstances.SkillEntry("leadership", 1),
                new RaceSkillInstances.SkillEntry("poison_resistance", 3)
        ));
    }

    /**
     * Results are List.of lists, so adding to them throws UnsupportedOperationException; a form
     * absent from the map, or null, yields an empty list.
     */
    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(BeeEvolution evolution) {
        return BASE_SKILLS.getOrDefault(evolution, List.of());
    }

    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(BeeEvolution evolution) {
        return EVOLUTION_BONUSES.getOrDefault(evolution, List.of());
    }

    /**
     * Builds a new empty anonymous instance on each call and reads neither map.
     */
    public static RaceSkillInstances getDefault() {
        return new RaceSkillInstances() {};
    }
}
