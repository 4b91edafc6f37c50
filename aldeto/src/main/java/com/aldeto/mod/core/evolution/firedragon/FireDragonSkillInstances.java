/*
 * Supplies the skills a fire dragon form grants, each entry pairing a skill id with a level. Base
 * skills are given on entering a form, and only the first form has any. Bonus skills are added on
 * evolving into each later form. Both tables are fixed per constant in switch expressions and are
 * returned as unmodifiable lists.
 */
package com.aldeto.mod.core.evolution.firedragon;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.Collections;
import java.util.List;

public class FireDragonSkillInstances {

    /**
     * Returns a new anonymous RaceSkillInstances with no overrides on every call, the same for
     * every form.
     */
    public static RaceSkillInstances getDefault() {
        return new RaceSkillInstances() {};
    }

    /**
     * 取得進化時給予的基礎技能
     * 根據進化形態決定
     */
    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(FireDragonEvolution evolution) {
        // Returning early avoids switching on null, which would throw NullPointerException.
        if (evolution == null) return Collections.emptyList();

        return switch (evolution) {
            // Only this first form grants base skills; every later form gets its skills from the
            // bonus table instead.
            case ELROE_GUNERUSH ->
                // 火龍族初始形態的基礎技能
                    List.of(
                            new RaceSkillInstances.SkillEntry("fire_wyrm", 1),
                            new RaceSkillInstances.SkillEntry("swim", 1),
                            new RaceSkillInstances.SkillEntry("hit", 1),
                            new RaceSkillInstances.SkillEntry("heat_nullification", 1)
                    );
            case ELROE_GUNESEVEN ->
                // 無基礎技能
                    List.of();
            case ELROE_GUNERAVE ->
                // 無基礎技能
                    List.of();
            case ELROE_GUNESOHKA ->
                // 無基礎技能
                    List.of();
            case FIRE_DRAGON_REND ->
                // 無基礎技能
                    List.of();
            default -> throw new IncompatibleClassChangeError();
        };
    }

    /**
     * 取得進化時給予的加成技能
     */
    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(FireDragonEvolution evolution) {
        // Same null guard as getBaseSkills. ELROE_GUNERUSH gets an empty list here because it has
        // no predecessor form.
        if (evolution == null) return Collections.emptyList();

        return switch (evolution) {
            case ELROE_GUNERUSH -> Collections.emptyList();
            // A skill can appear in several tables at different levels: hit is 1 in the base list
            // and 6 here, and flight is 1 at ELROE_GUNESOHKA and 7 at FIRE_DRAGON_REND. How those
            // levels combine is left to the caller.
            case ELROE_GUNESEVEN -> List.of(
                    new RaceSkillInstances.SkillEntry("dragon_scales", 1),
                    new RaceSkillInstances.SkillEntry("hit", 6),
                    new RaceSkillInstances.SkillEntry("swim", 5),
                    new RaceSkillInstances.SkillEntry("overeating", 1)
            );
            case ELROE_GUNERAVE -> List.of(
                    new RaceSkillInstances.SkillEntry("fire_enhancement", 1),
                    new RaceSkillInstances.SkillEntry("probability_correction", 1),
                    new RaceSkillInstances.SkillEntry("evasion", 1),
                    new RaceSkillInstances.SkillEntry("high_speed_swimming", 1)
            );
            case ELROE_GUNESOHKA -> List.of(
                    new RaceSkillInstances.SkillEntry("imperial_scales", 1),
                    new RaceSkillInstances.SkillEntry("flight", 1),
                    new RaceSkillInstances.SkillEntry("flame_attack", 2),
                    new RaceSkillInstances.SkillEntry("cooperation", 1),
                    new RaceSkillInstances.SkillEntry("leadership", 1),
                    new RaceSkillInstances.SkillEntry("danger_perception", 1),
                    new RaceSkillInstances.SkillEntry("presence_perception", 1)
            );
            // The final form's list is the largest, with ten entries, and it includes the
            // fire_dragon skill itself.
            case FIRE_DRAGON_REND -> List.of(
                    new RaceSkillInstances.SkillEntry("spatial_maneuvering", 4),
                    new RaceSkillInstances.SkillEntry("flight", 7),
                    new RaceSkillInstances.SkillEntry("command", 2),
                    new RaceSkillInstances.SkillEntry("heat_perception", 3),
                    new RaceSkillInstances.SkillEntry("magic_power_perception", 5),
                    new RaceSkillInstances.SkillEntry("fire_magic", 4),
                    new RaceSkillInstances.SkillEntry("magic_power_operation", 4),
                    new RaceSkillInstances.SkillEntry("status_condition_resistance", 1),
                    new RaceSkillInstances.SkillEntry("satiation", 1),
                    new RaceSkillInstances.SkillEntry("fire_dragon", 1)
            );
            default -> throw new IncompatibleClassChangeError();
        };
    }
}
