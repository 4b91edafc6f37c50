/*
 * Supplies light dragon skill data: an empty RaceSkillInstances, an empty base skill list, and a
 * fixed list of evolution bonus skills for each form.
 */
package com.aldeto.mod.core.evolution.lightdragon;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.Collections;
import java.util.List;

public class LightDragonSkillInstances {

    public static RaceSkillInstances getDefault() {
        // The anonymous subclass overrides nothing, and a new instance is created on each call.
        return new RaceSkillInstances() {
        };
    }

    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(LightDragonEvolution evolution) {
        return switch (evolution) {
            case LIGHT_WYRM -> Collections.emptyList();
        };
    }

    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(LightDragonEvolution evolution) {
        return switch (evolution) {
            // LIGHT_WYRM is granted seven skills, each at value 1. List.of returns an immutable
            // list, so callers must copy it before adding entries.
            case LIGHT_WYRM -> List.of(
                    new RaceSkillInstances.SkillEntry("flight", 1),
                    new RaceSkillInstances.SkillEntry("healing_magic", 1),
                    new RaceSkillInstances.SkillEntry("light_attack", 1),
                    new RaceSkillInstances.SkillEntry("light_enhancement", 1),
                    new RaceSkillInstances.SkillEntry("holy_light_nullification", 1),
                    new RaceSkillInstances.SkillEntry("imperial_scales", 1),
                    new RaceSkillInstances.SkillEntry("light_wyrm", 1)
            );
        };
    }
}
