/*
 * Maps each FireDragonEvolution stage to fixed lists of RaceSkillInstances.SkillEntry values, each
 * pairing a skill id string with an integer. getBaseSkills and getEvolutionBonusSkills are
 * separate lookups keyed by the same stage. Both return an empty list for a null stage instead of
 * reaching the switch. getDefault supplies a RaceSkillInstances that adds no members of its own.
 */
package com.aldeto.mod.core.evolution.firedragon;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.Collections;
import java.util.List;

/**
 * 炎竜族 スキルシステム
 *
 * 各進化段階でのスキル定義を一元管理します。
 */
public class FireDragonSkillInstances {

    /** 空のデフォルト実装を返す */
    public static RaceSkillInstances getDefault() {
        // The anonymous subclass overrides nothing, so it behaves exactly as RaceSkillInstances
        // does by itself; this only compiles while that type declares nothing abstract.
        return new RaceSkillInstances() {
        };
    }

    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(FireDragonEvolution evolution) {
        // The null check is needed because a switch on a null enum throws NullPointerException, so
        // callers get an empty immutable list instead.
        if (evolution == null) return Collections.emptyList();

        // Without a default branch this switch must name every FireDragonEvolution constant, so
        // adding a stage stops compilation until a case is added here and in the other switches on
        // the stage.
        return switch (evolution) {
            case ELROE_GUNERUSH -> List.of(
                    new RaceSkillInstances.SkillEntry("fire_wyrm", 1),
                    new RaceSkillInstances.SkillEntry("swim", 1),
                    new RaceSkillInstances.SkillEntry("hit", 1),
                    new RaceSkillInstances.SkillEntry("heat_nullification", 1)
            );
            // Only ELROE_GUNERUSH has base entries; this and the later stages return empty
            // List.of() values, which are immutable, so callers must not add to them.
            case ELROE_GUNESEVEN -> List.of(
            );
            case ELROE_GUNERAVE -> List.of(
            );
            case ELROE_GUNESOHKA -> List.of(
            );
            case FIRE_DRAGON_REND -> List.of(
            );
        };
    }

    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(FireDragonEvolution evolution) {
        if (evolution == null) return Collections.emptyList();

        // Each case holds only that stage's bonus list. ELROE_GUNERUSH, the one stage with base
        // entries, gets none here. An entry such as hit at 6 for ELROE_GUNESEVEN is a separate
        // entry from hit at 1 in the base list.
        return switch (evolution) {
            case ELROE_GUNERUSH -> Collections.emptyList();
            case ELROE_GUNESEVEN -> List.of(
                    new RaceSkillInstances.SkillEntry("dragon_scales", 1), // 龍鱗
                    new RaceSkillInstances.SkillEntry("hit", 6),           // 命中
                    new RaceSkillInstances.SkillEntry("swim", 5),          // 遊泳
                    new RaceSkillInstances.SkillEntry("overeating", 1)     // 過食
            );
            case ELROE_GUNERAVE -> List.of(
                    new RaceSkillInstances.SkillEntry("fire_enhancement", 1), // 火炎強化
                    new RaceSkillInstances.SkillEntry("probability_correction", 1), // 確率修正
                    new RaceSkillInstances.SkillEntry("evasion", 1),          // 回避
                    new RaceSkillInstances.SkillEntry("high_speed_swimming", 1) // 高速遊泳
            );
            case ELROE_GUNESOHKA -> List.of(
                    new RaceSkillInstances.SkillEntry("imperial_scales", 1),  // 帝鱗
                    new RaceSkillInstances.SkillEntry("flame_attack", 2),   // 炎の攻撃
                    new RaceSkillInstances.SkillEntry("cooperation", 1),      // 協力
                    new RaceSkillInstances.SkillEntry("leadership", 1),       // 統率
                    new RaceSkillInstances.SkillEntry("danger_perception", 1), // 危険察知
                    new RaceSkillInstances.SkillEntry("presence_perception", 1) // 気配察知
            );
            case FIRE_DRAGON_REND -> List.of(
                    new RaceSkillInstances.SkillEntry("spatial_maneuvering", 4),
                    new RaceSkillInstances.SkillEntry("flight", 7),
                    new RaceSkillInstances.SkillEntry("magic_power_attack", 4),
                    new RaceSkillInstances.SkillEntry("command", 2),
                    new RaceSkillInstances.SkillEntry("heat_perception", 3),

                    new RaceSkillInstances.SkillEntry("magic_power_perception", 5),
                    new RaceSkillInstances.SkillEntry("fire_magic", 4),
                    new RaceSkillInstances.SkillEntry("magic_power_operation", 4),
                    new RaceSkillInstances.SkillEntry("status_condition_resistance", 1),
                    new RaceSkillInstances.SkillEntry("satiation", 1),
                    new RaceSkillInstances.SkillEntry("fire_dragon", 1)
            );
        };
    }
}
