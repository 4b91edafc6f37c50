/*
 * Maps each earth dragon stage to the skills it starts with and the skills it gains on evolving
 * into it, as id and level pairs. Only ELROE_KOLIFT has base skills. The other stages carry their
 * skills as evolution bonuses, and EARTH_DRAGON_ARABA has the largest set. Both lookups return
 * empty immutable lists rather than null.
 */
package com.aldeto.mod.core.evolution.earthdragon;

import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.RaceSkillInstances.SkillEntry;

import java.util.Collections;
import java.util.List;

public class EarthDragonSkillInstances {

    public static RaceSkillInstances getDefault() {
        // Returns a new anonymous RaceSkillInstances on each call, with no overrides of its own.
        return new RaceSkillInstances() {};
    }

    public static List<SkillEntry> getBaseSkills(EarthDragonEvolution evolution) {
        // Null is checked first because a switch on a null enum value throws NullPointerException.
        if (evolution == null) return Collections.emptyList();
        // This switch has no default, so it must list every stage. A new constant will not compile
        // until it is added to both methods.
        return switch (evolution) {
            case ELROE_KOLIFT -> List.of(new SkillEntry("earth_wyrm", 1), new SkillEntry("terrain_nullification", 1), new SkillEntry("stealth", 1),new SkillEntry("evasion", 1), new SkillEntry("night_vision", 5));
            // These stages have no base skills and rely only on their evolution bonus lists.
            case ELROE_KOBALT -> List.of();
            case ELROE_KOVASH -> List.of();
            case ELROE_KORAITH -> List.of();
            case EARTH_DRAGON_ARABA -> List.of();
        };
    }

    public static List<SkillEntry> getEvolutionBonusSkills(EarthDragonEvolution evolution) {
        if (evolution == null) return Collections.emptyList();
        return switch (evolution) {
            case ELROE_KOLIFT -> Collections.emptyList();
            // Each entry pairs a skill id with the level it is granted at, for example
            // earth_attack at level 2 for ELROE_KORAITH.
            case ELROE_KOBALT -> List.of(new SkillEntry("dragon_scales", 1));
            case ELROE_KOVASH -> List.of(new SkillEntry("earth_enhancement", 1));
            case ELROE_KORAITH -> List.of(new SkillEntry("imperial_scales", 1), new SkillEntry("earth_attack", 2));
            // The largest grant, 29 skills, many at high levels, such as hit and evasion at 10.
            case EARTH_DRAGON_ARABA -> List.of(
                    new SkillEntry("earth_dragon", 1),
                    new SkillEntry("magic_power_operation", 7),new SkillEntry("earth_magic", 5),new SkillEntry("mental_warfare", 7),new SkillEntry("dimensional_maneuvering",2),
                    new SkillEntry("telescopic_sight", 2), new SkillEntry("magic_power_perception", 10),new SkillEntry("danger_perception", 10), new SkillEntry("presence_perception", 10),new SkillEntry("heat_perception", 8),new SkillEntry("motion_perception", 4),
                    new SkillEntry("hit", 10),new SkillEntry("evasion", 10), new SkillEntry("probability_super_correction", 1),
                    new SkillEntry("destruction_resistance", 6),new SkillEntry("piercing_resistance", 7),new SkillEntry("impact_super_resistance", 1),
                    new SkillEntry("terrain_nullification", 1), new SkillEntry("status_condition_resistance",1), new SkillEntry("dark_resistance",1),
                    new SkillEntry("imperial_scales", 8), new SkillEntry("hard_armor", 6), new SkillEntry("steel_body", 6), new SkillEntry("night_vision", 10),
                    new SkillEntry("terrain_attack", 5), new SkillEntry("terrain_enhancement", 7), new SkillEntry("destruction_enhancement", 7),
                    new SkillEntry("piercing_enhancement", 5),  new SkillEntry("impact_enhancement", 7)
            );
        };
    }
}
