/*
 * Maps wolf forms to their starting skill lists and hands out skill containers;
 * MixinEvolutionRegistry reads these lists for wolf evolutions.
 */
package com.aldeto.mod.tensura.evolution.wolf;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WolfSkillInstances {

    private static final Map<WolfEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS;

    static {
        BASE_SKILLS = new HashMap<>();
        // List.of makes this entry immutable, so callers must copy it before changing it.
        BASE_SKILLS.put(WolfEvolution.DIREWOLF, List.of(
                new RaceSkillInstances.SkillEntry("coercion", 1),
                new RaceSkillInstances.SkillEntry("telepathy", 1),
                new RaceSkillInstances.SkillEntry("olfactory_enhancement", 1)
        ));
    }

    public static RaceSkillInstances getDefault() {
        // Returns a new anonymous instance with no overrides on every call.
        return new RaceSkillInstances() {};
    }

    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(WolfEvolution evolution) {
        // A form with no entry, or null (HashMap allows null keys), yields an immutable empty
        // list.
        return BASE_SKILLS.getOrDefault(evolution, Collections.emptyList());
    }

    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(WolfEvolution evolution) {
        return Collections.emptyList();
    }
}
