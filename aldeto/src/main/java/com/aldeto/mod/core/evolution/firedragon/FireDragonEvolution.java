/*
 * Defines the five-form fire dragon lineage as a chain of enum constants, each carrying its rank,
 * level cap, skill points per level, one-time evolution bonus points, flight flag and the forms it
 * evolves from. getPossibleEvolutions finds every constant that lists the current form as a
 * prerequisite and keeps those that pass meetsEvolutionConditions. For the two upper-middle forms
 * it may also add the light dragon branch through meetsLightWyrmConditions. Stats and skill
 * instances come from FireDragonStats and FireDragonSkillInstances, while descriptions and model
 * prefixes are fixed per constant here.
 */
package com.aldeto.mod.core.evolution.firedragon;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.RaceStats;
import com.aldeto.mod.core.evolution.SpiderEvolver;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.skill.SkillInstance;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A constant can only name constants declared above it as prerequisites, because naming a later
 * one in an enum constant's arguments is an illegal forward reference, so the declaration order is
 * also the evolution order.
 */
public enum FireDragonEvolution implements Evolution {
    // 火龍族進化分支
    // D → C
    ELROE_GUNERUSH("elroe_gunerush", "Elroe Gunerush", SpiderEvolution.MonsterRank.D, 20, 35, 175, false),
    // C → B
    ELROE_GUNESEVEN("elroe_guneseven", "Elroe Guneseven", SpiderEvolution.MonsterRank.C, 20, 30, 300, false, ELROE_GUNERUSH),
    // B → A
    ELROE_GUNERAVE("elroe_gunerave", "Elroe Gunerave", SpiderEvolution.MonsterRank.B, 30, 35, 400, false, ELROE_GUNESEVEN),
    // A → S
    ELROE_GUNESOHKA("elroe_gunesohka", "Elroe Gunesohka", SpiderEvolution.MonsterRank.A, 35, 45, 600, true, ELROE_GUNERAVE),
    // 最終形態：S
    FIRE_DRAGON_REND("fire_dragon_rend", "Fire Dragon", SpiderEvolution.MonsterRank.S, 99999, 50, 1000, true, ELROE_GUNESOHKA);

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    /**
     * Holds the direct predecessor forms: empty for ELROE_GUNERUSH and exactly one earlier form
     * for every other constant.
     */
    private final Set<Evolution> prerequisites;
    private final boolean canFly;

    FireDragonEvolution(String id, String name, SpiderEvolution.MonsterRank rank,
                        int maxLevel, int skillPoints, int evoBonus, boolean canFly,
                        FireDragonEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPoints;
        this.evolutionBonusPoints = evoBonus;
        this.canFly = canFly;
        // An explicit null array and an empty one both give the shared immutable empty set;
        // otherwise the given order is kept.
        this.prerequisites = prerequisites == null || prerequisites.length == 0
                ? Collections.emptySet()
                : new LinkedHashSet<>(Arrays.asList(prerequisites));
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SpiderEvolution.MonsterRank getRank() {
        return rank;
    }

    @Override
    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public int getSkillPointsPerLevel() {
        return skillPointsPerLevel;
    }

    @Override
    public int getEvolutionBonusPoints() {
        return evolutionBonusPoints;
    }

    @Override
    public boolean canFly() {
        return canFly;
    }

    @Override
    public Set<Evolution> getPrerequisites() {
        // Returns a new mutable copy, so callers can change it without touching the constant's own
        // set, which for the base form is immutable.
        return new LinkedHashSet<>(prerequisites);
    }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // 1. 取得以目前形態為前置、且符合條件的進化
        List<Evolution> evolutions = Arrays.stream(values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());

        // 2. 特殊：GUNERAVE 或 GUNESOHKA 可橫向進化為光龍
        if (this == ELROE_GUNERAVE || this == ELROE_GUNESOHKA) {
            LightDragonEvolution lightWyrm = LightDragonEvolution.LIGHT_WYRM;

            if (meetsLightWyrmConditions(evo)) {
                evolutions.add(lightWyrm);
            }
        }

        return evolutions;
    }

    private boolean meetsLightWyrmConditions(SpiderEvolver evo) {
        // 基本：必須已達本形態最大等級
        if (evo.getLevel() < getMaxLevel()) return false;

        // 玩家額外條件：必須已成為光屬性
        if (evo instanceof PlayerSpiderData psp) {
            if (!psp.isLightAttribute()) {
                return false;
            }
        }

        return true;
    }

    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        // Rejects forms of other races, so this method never approves a cross-race target; the
        // light dragon branch is checked only by meetsLightWyrmConditions.
        if (!(target instanceof FireDragonEvolution)) return false;

        // 通用條件：必須達到當前形態的最大等級
        if (evo.getLevel() < getMaxLevel()) return false;

        // 特殊條件檢查
        boolean hasE44ORBypass = evo.hasTitle("Ruler of E44OR");

        // 進化到最終形態需要 fire_wyrm 技能 10 級（有稱號可略過）
        if (target == FIRE_DRAGON_REND && !hasE44ORBypass && evo instanceof PlayerSpiderData psp) {
            SkillInstance inst = psp.getSkillInstance("fire_wyrm");
            if (inst == null || inst.getLevel() < 10) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String getRaceId() {
        return "fire_dragon";
    }

    /**
     * Linear, case-sensitive match on the id string; a null or unknown id returns null rather than
     * throwing.
     */
    public static FireDragonEvolution fromId(String id) {
        if (id == null) return null;
        for (FireDragonEvolution evolution : values()) {
            if (evolution.getId().equals(id)) return evolution;
        }
        return null;
    }

    @Override
    public RaceStats getStats() {
        return FireDragonStats.getStatsForEvolution(this);
    }

    @Override
    public RaceSkillInstances getSkillInstances() {
        return FireDragonSkillInstances.getDefault();
    }

    @Override
    public String getDescription() {
        return switch (this) {
            case ELROE_GUNERUSH -> "Small fire wyrms with heat-resistant scales. The humble beginnings of the fire dragon lineage.";
            case ELROE_GUNESEVEN -> "An evolved fire wyrm. Dragon scales begin to develop, and it can overeat to grow stronger.";
            case ELROE_GUNERAVE -> "A more developed fire dragon with fire enhancement abilities and improved evasion.";
            case ELROE_GUNESOHKA -> "An advanced fire dragon with imperial scales, flame attacks, and leadership abilities.";
            case FIRE_DRAGON_REND -> "A true fire dragon with comprehensive fire-based abilities, flight, and commanding presence. Danger level S.";
            default -> throw new IncompatibleClassChangeError();
        };
    }

    @Override
    public String getModelPrefix() {
        // Each prefix is the same string as the constant's id.
        return switch (this) {
            case ELROE_GUNERUSH -> "elroe_gunerush";
            case ELROE_GUNESEVEN -> "elroe_guneseven";
            case ELROE_GUNERAVE -> "elroe_gunerave";
            case ELROE_GUNESOHKA -> "elroe_gunesohka";
            case FIRE_DRAGON_REND -> "fire_dragon_rend";
            default -> throw new IncompatibleClassChangeError();
        };
    }

    /**
     * ELROE_GUNERUSH is also the only constant with no prerequisites.
     */
    public boolean isBaseForm() {
        return this == ELROE_GUNERUSH;
    }
}
