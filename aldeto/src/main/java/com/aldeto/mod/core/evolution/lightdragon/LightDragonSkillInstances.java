/*
 * Supplies skill data for the two light dragon forms: a default RaceSkillInstances object,
 * per-form base skill lists (empty for both forms), and the skills granted on evolving into each
 * form. Each grant is a SkillEntry pairing a skill id with a level.
 */
package com.aldeto.mod.core.evolution.lightdragon;

import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.RaceSkillInstances.SkillEntry;

import java.util.Collections;
import java.util.List;

/**
 * 光竜（ライトドラゴン）のスキルインスタンス情報を管理するクラス
 */
public class LightDragonSkillInstances {

    public static RaceSkillInstances getDefault() {
        // An anonymous subclass with no overrides, so its behaviour is whatever RaceSkillInstances
        // itself provides; each call creates a new object.
        return new RaceSkillInstances() {};
    }

    public static List<SkillEntry> getBaseSkills(LightDragonEvolution evolution) {
        // Neither form starts with base skills; the empty list returned is immutable.
        return switch (evolution) {
            case LIGHT_WYRM -> Collections.emptyList();
            case LIGHT_DRAGON_BYAKU -> Collections.emptyList();
        };
    }

    public static List<SkillEntry> getEvolutionBonusSkills(LightDragonEvolution evolution) {
        return switch (evolution) {
            // Seven immutable level-1 grants; "light_wyrm" is the skill that LightDragonEvolution
            // requires at level 10 before evolving into LIGHT_DRAGON_BYAKU without the title.
            case LIGHT_WYRM -> List.of(
                    new SkillEntry("flight", 1),
                    new SkillEntry("healing_magic", 1),
                    new SkillEntry("light_attack", 1),
                    new SkillEntry("light_enhancement", 1),
                    new SkillEntry("holy_light_nullification", 1),
                    new SkillEntry("imperial_scales", 1),
                    new SkillEntry("light_wyrm", 1)
            );
            // 21 grants at levels 1 to 10; flight, healing_magic, imperial_scales, light_attack
            // and light_enhancement also appear in the LIGHT_WYRM list, here at higher levels.
            case LIGHT_DRAGON_BYAKU -> List.of(
                    new SkillEntry("light_dragon", 1),
                    new SkillEntry("magic_power_operation", 7),
                    new SkillEntry("light_magic", 5),
                    new SkillEntry("healing_magic", 5),
                    new SkillEntry("mental_warfare", 7),
                    new SkillEntry("dimensional_maneuvering", 2),
                    new SkillEntry("magic_power_perception", 10),
                    new SkillEntry("danger_perception", 10),
                    new SkillEntry("presence_perception", 10),
                    new SkillEntry("heat_perception", 8),
                    new SkillEntry("hit", 10),
                    new SkillEntry("status_condition_super_resistance", 3),
                    new SkillEntry("imperial_scales", 8),
                    new SkillEntry("magic_power_attack", 6),
                    new SkillEntry("light_attack", 7),
                    new SkillEntry("light_enhancement", 7),
                    new SkillEntry("magic_power_enhancement", 7),
                    new SkillEntry("cooperation", 1),
                    new SkillEntry("flight", 7),
                    new SkillEntry("telescopic_sight", 2),
                    new SkillEntry("suffering_nullification", 1)
            );
        };
    }
}
