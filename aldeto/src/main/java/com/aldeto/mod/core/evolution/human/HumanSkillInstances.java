/*
 * Looks up skill entries by human evolution form in two static maps, one for base skills and one
 * for bonus skills granted on evolution.
 */
package com.aldeto.mod.core.evolution.human;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HumanSkillInstances {

    private static final Map<HumanEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS = new HashMap<>();
    private static final Map<HumanEvolution, List<RaceSkillInstances.SkillEntry>> EVOLUTION_BONUSES = new HashMap<>();

    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(HumanEvolution evolution) {
        // A form with no entry, or a null key, gets the immutable empty list instead of null.
        return BASE_SKILLS.getOrDefault(evolution, Collections.emptyList());
    }

    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(HumanEvolution evolution) {
        return EVOLUTION_BONUSES.getOrDefault(evolution, Collections.emptyList());
    }
}
