/*
 * Holds static skill tables for the slime line, filled once by the static initializer and read
 * through two lookup methods keyed by SlimeEvolution. Base skills exist only for SLIME, while
 * evolution bonuses exist only for the three later forms. A form without an entry, or null, yields
 * an empty list.
 */
package com.aldeto.mod.tensura.evolution.slime;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlimeSkillInstances {
    private static final Map<SlimeEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS = new HashMap<>();
    /**
     * Has no SLIME key; the MASSIVE_SLIME entry lists hp_auto_recovery again at level 5, after the
     * base list's level 1.
     */
    private static final Map<SlimeEvolution, List<RaceSkillInstances.SkillEntry>> EVOLUTION_BONUSES = new HashMap<>();

    static {
        // 基础技能
        BASE_SKILLS.put(SlimeEvolution.SLIME, List.of(
                new RaceSkillInstances.SkillEntry("physical_resistance", 1),
                new RaceSkillInstances.SkillEntry("hp_auto_recovery", 1),
                new RaceSkillInstances.SkillEntry("acid_resistance", 1)
        ));

        // 进化奖励
        EVOLUTION_BONUSES.put(SlimeEvolution.MASSIVE_SLIME, List.of(
                new RaceSkillInstances.SkillEntry("mp_recovery_speed", 1),
                new RaceSkillInstances.SkillEntry("magic_mass", 1),
                new RaceSkillInstances.SkillEntry("hp_auto_recovery", 5)
        ));

        EVOLUTION_BONUSES.put(SlimeEvolution.DEVIL_SLIME, List.of(
                new RaceSkillInstances.SkillEntry("magic_hoard", 1),
                new RaceSkillInstances.SkillEntry("solidity", 2),
                new RaceSkillInstances.SkillEntry("hp_rapid_recovery", 1)
        ));

        EVOLUTION_BONUSES.put(SlimeEvolution.LORD_SLIME, List.of(
                new RaceSkillInstances.SkillEntry("ultimate_magic", 1),
                new RaceSkillInstances.SkillEntry("stronghold", 2),
                new RaceSkillInstances.SkillEntry("physical_nullification", 1),
                new RaceSkillInstances.SkillEntry("hp_ultra_fast_recovery", 1)
        ));
    }

    public static RaceSkillInstances getDefault() {
        // Builds a fresh anonymous subclass on every call, overriding nothing.
        return new RaceSkillInstances() {};
    }

    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(SlimeEvolution evolution) {
        // Both the List.of values and Collections.emptyList are unmodifiable, so callers must copy
        // before adding or removing entries.
        return BASE_SKILLS.getOrDefault(evolution, Collections.emptyList());
    }

    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(SlimeEvolution evolution) {
        return EVOLUTION_BONUSES.getOrDefault(evolution, Collections.emptyList());
    }
}
