/*
 * Holds fixed skill lists per goblin evolution in two static maps, filled once when the class is
 * loaded. Lookups return an empty list for any evolution with no entry.
 */
package com.aldeto.mod.core.evolution.goblin;

import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.RaceSkillInstances.SkillEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ゴブリン系種族ごとの基礎スキルと進化ボーナスを定義する。
 */
public class GoblinSkillInstances {

    /**
     * The lists are made with List.of, so callers can't change them. The empty-list default is
     * unmodifiable too.
     */
    private static final Map<GoblinEvolution, List<SkillEntry>> BASE_SKILLS    = new HashMap<>();
    private static final Map<GoblinEvolution, List<SkillEntry>> EVOLUTION_BONUSES = new HashMap<>();

    static {
        // ── 基礎スキル ───────────────────────────────────────────────
        // 現状どの種族にも登録なし。

        // ── 進化ボーナス ──────────────────────────────────────────────

        // ゴブリンファイター: 戦い系スキル。
        EVOLUTION_BONUSES.put(GoblinEvolution.GOBLIN_FIGHTER, List.of(
                new SkillEntry("strength",   1),
                new SkillEntry("solidity",   1)
        ));

        // ゴブリンレンジャー: 機動系スキル。
        EVOLUTION_BONUSES.put(GoblinEvolution.GOBLIN_RANGER, List.of(
                new SkillEntry("strength", 1),
                new SkillEntry("running",  1)
        ));

        // ゴブリンシャーマン: 魔法系スキル。
        EVOLUTION_BONUSES.put(GoblinEvolution.GOBLIN_SHAMAN, List.of(
                new SkillEntry("magic_power_perception",  1),
                new SkillEntry("magic_power_operation",   1),
                new SkillEntry("magic_mass",              1)
        ));
    }

    /**
     * Each call builds a new anonymous RaceSkillInstances with no overrides, so callers never
     * share an instance.
     */
    public static RaceSkillInstances getDefault() {
        return new RaceSkillInstances() {};
    }

    public static List<SkillEntry> getBaseSkills(GoblinEvolution evolution) {
        return BASE_SKILLS.getOrDefault(evolution, Collections.emptyList());
    }

    public static List<SkillEntry> getEvolutionBonusSkills(GoblinEvolution evolution) {
        // Only GOBLIN_FIGHTER, GOBLIN_RANGER and GOBLIN_SHAMAN have entries. Every other evolution
        // gets the empty list.
        return EVOLUTION_BONUSES.getOrDefault(evolution, Collections.emptyList());
    }
}
