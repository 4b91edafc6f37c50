/*
 * Maps each earth dragon evolution to fixed skill lists, each entry a SkillEntry that pairs a
 * skill id with a number. One lookup gives the base skills a form starts with, and the other gives
 * the bonus skills granted for reaching that form. Both switch over the same five evolutions and
 * return unmodifiable lists. A null evolution gives an empty list rather than an error.
 */
package com.aldeto.mod.core.evolution.earthdragon;

import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.RaceSkillInstances.SkillEntry;

import java.util.Collections;
import java.util.List;

public class EarthDragonSkillInstances {
    /**
     * Returns a fresh anonymous RaceSkillInstances with no overrides on every call, and it does
     * not draw on the per-evolution lists below.
     */
    public static RaceSkillInstances getDefault() {
        return new RaceSkillInstances() {};
    }

    public static List<SkillEntry> getBaseSkills(EarthDragonEvolution evolution) {
        if (evolution == null) return Collections.emptyList();
        // A switch expression over an enum must be exhaustive and there is no default branch, so a
        // new EarthDragonEvolution constant will not compile until it gets a case here and in
        // getEvolutionBonusSkills.
        return switch (evolution) {
            // ELROE_KOLIFT is the only form with starting skills; every other case returns an
            // empty, unmodifiable list.
            case ELROE_KOLIFT -> List.of(
                    new SkillEntry("earth_wyrm", 1),
                    new SkillEntry("terrain_nullification", 1),
                    new SkillEntry("stealth", 1),
                    new SkillEntry("evasion", 1),
                    new SkillEntry("night_vision", 5)
            );
            case ELROE_KOBALT -> List.of();
            case ELROE_KOVASH -> List.of();
            case EARTH_DRAGON_ARABA -> List.of();
            case ELROE_KORAITH -> List.of();
        };
    }

    public static List<SkillEntry> getEvolutionBonusSkills(EarthDragonEvolution evolution) {
        if (evolution == null) return Collections.emptyList();
        // ELROE_KOLIFT and ELROE_KORAITH grant nothing. Lists from List.of and
        // Collections.emptyList are unmodifiable, so callers that add skills must copy them first.
        return switch (evolution) {
            case ELROE_KOLIFT   -> Collections.emptyList();
            case ELROE_KOBALT   -> List.of(new SkillEntry("dragon_scales", 1));
            case ELROE_KOVASH   -> List.of(new SkillEntry("earth_enhancement", 1));
            case ELROE_KORAITH  -> Collections.emptyList();
            // EARTH_DRAGON_ARABA grants 49 entries. Stealth, evasion and night_vision also appear
            // in the ELROE_KOLIFT base list with lower numbers, and terrain_nullification appears
            // there with the same number, so any merge of base and bonus lists must settle which
            // entry wins for a repeated id.
            case EARTH_DRAGON_ARABA -> List.of(
                    new SkillEntry("earth_dragon", 1), new SkillEntry("magic_power_operation", 7),
                    new SkillEntry("earth_magic", 9), new SkillEntry("shadow_magic", 8),
                    new SkillEntry("magic_warfare", 4), new SkillEntry("mental_warfare", 7),
                    new SkillEntry("dimensional_maneuvering", 2), new SkillEntry("telescopic_sight", 2),
                    new SkillEntry("magic_power_perception", 10), new SkillEntry("danger_perception", 10),
                    new SkillEntry("presence_perception", 10), new SkillEntry("heat_perception", 8),
                    new SkillEntry("motion_perception", 4), new SkillEntry("hit", 10), new SkillEntry("evasion", 10),
                    new SkillEntry("probability_super_correction", 1), new SkillEntry("destruction_resistance", 6),
                    new SkillEntry("cutting_resistance", 8), new SkillEntry("piercing_resistance", 7),
                    new SkillEntry("impact_super_resistance", 1), new SkillEntry("shock_resistance", 6),
                    new SkillEntry("terrain_nullification", 1), new SkillEntry("fire_resistance", 2),
                    new SkillEntry("lightning_resistance", 4), new SkillEntry("water_resistance", 1),
                    new SkillEntry("wind_resistance", 2), new SkillEntry("dark_resistance", 1),
                    new SkillEntry("status_condition_super_resistance", 3), new SkillEntry("rot_resistance", 3),
                    new SkillEntry("stealth", 9), new SkillEntry("suffering_nullification", 1),
                    new SkillEntry("imperial_scales", 8), new SkillEntry("hard_armor", 6),
                    new SkillEntry("steel_body", 6), new SkillEntry("pain_super_mitigation", 3),
                    new SkillEntry("night_vision", 10), new SkillEntry("vision_expansion", 5),
                    new SkillEntry("vision_enhancement", 10), new SkillEntry("auditory_enhancement", 8),
                    new SkillEntry("olfactory_enhancement", 3), new SkillEntry("tactile_enhancement", 2),
                    new SkillEntry("magic_power_attack", 6), new SkillEntry("energy_attack", 7),
                    new SkillEntry("terrain_attack", 5), new SkillEntry("terrain_enhancement", 7),
                    new SkillEntry("destruction_enhancement", 7), new SkillEntry("cutting_enhancement", 8),
                    new SkillEntry("piercing_enhancement", 5), new SkillEntry("impact_enhancement", 7)
            );
        };
    }
}
