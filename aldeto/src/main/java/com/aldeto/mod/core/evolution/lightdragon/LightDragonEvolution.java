/*
 * Defines the two-stage light dragon evolution chain as enum constants that each carry an id, a
 * display name, a rank, a level cap, skill points per level, bonus points, a flight flag and their
 * prerequisite forms. getPossibleEvolutions finds the next forms by scanning every constant for
 * those that list the current form as a prerequisite. It then keeps only those whose level,
 * attribute, title and skill conditions the given SpiderEvolver meets. Per-form stats come from
 * LightDragonStats and skill data from LightDragonSkillInstances. fromId turns a stored id string
 * back into a constant.
 */
package com.aldeto.mod.core.evolution.lightdragon;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.RaceStats;
import com.aldeto.mod.core.evolution.SpiderEvolver;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.skill.SkillInstance;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 光竜（ライトドラゴン）進化ツリー
 *
 */
public enum LightDragonEvolution implements Evolution {

    // ========== 上位形態 ==========
    LIGHT_WYRM(
            "light_wyrm",
            "Light Wyrm",
            SpiderEvolution.MonsterRank.A,
            35,                                                                            // 最大レベル 35
            45,                                                                            // 1レベルあたりのスキルポイント
            600,                                                                           // 進化ボーナスポイント
            true                                                                          // 空を飛ぶ
    ),

    /**
     * LIGHT_WYRM is its only prerequisite, which makes LIGHT_WYRM the form it evolves from;
     * LIGHT_WYRM has to be declared above this constant, because an enum constant cannot refer by
     * simple name to one declared later.
     */
    LIGHT_DRAGON_BYAKU(
            "light_dragon_byaku",
            "Light Dragon",
            SpiderEvolution.MonsterRank.S,
            99999,                                                                         // 最大レベル 99999
            50,                                                                            // 1レベルあたりのスキルポイント
            1000,                                                                          // 進化ボーナスポイント
            true,                                                                         // 空を飛ぶ
            LIGHT_WYRM
    );

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    /**
     * Forms this one evolves from; it is empty for LIGHT_WYRM, so no constant here leads into
     * LIGHT_WYRM.
     */
    private final Set<Evolution> prerequisites;
    private final boolean canFly;

    LightDragonEvolution(String id, String name, SpiderEvolution.MonsterRank rank, int maxLevel,
                         int skillPointsPerLevel, int evolutionBonusPoints, boolean canFly,
                         Evolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPointsPerLevel;
        this.evolutionBonusPoints = evolutionBonusPoints;
        this.canFly = canFly;
        // The LinkedHashSet keeps argument order and drops duplicates; with no prerequisites the
        // field becomes the immutable empty set.
        this.prerequisites = prerequisites != null && prerequisites.length > 0
                ? new LinkedHashSet<>(Arrays.asList(prerequisites))
                : Collections.emptySet();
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
        // Returns a fresh mutable copy, so callers can change it without touching the constant's
        // own set.
        return new LinkedHashSet<>(prerequisites);
    }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // From LIGHT_WYRM this yields LIGHT_DRAGON_BYAKU if its conditions hold, otherwise an
        // empty list; from LIGHT_DRAGON_BYAKU it is always empty because no constant lists it.
        return Arrays.stream(LightDragonEvolution.values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());
    }

    /**
     * Checks run against both the current form (this) and the target: first the evolver's level
     * must reach this form's level cap, e.g. 35 for LIGHT_WYRM, before any target is allowed.
     */
    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        if (!(target instanceof LightDragonEvolution)) return false;

        // レベルチェック
        if (evo.getLevel() < this.getMaxLevel()) return false;

        // Wyrm は光属性が必要
        if (target == LIGHT_WYRM) {
            // The light attribute rule applies only when the evolver is a PlayerSpiderData; other
            // SpiderEvolver kinds pass this step.
            if (evo instanceof PlayerSpiderData psp) {
                if (!psp.isLightAttribute()) return false;
            }
        }

        // Dragon（白域）へは以下のいずれかが必要:
        // - "Ruler of E44OR" 称号
        // - light_wyrm スキルLv10以上
        boolean hasE44ORBypass = evo.hasTitle("Ruler of E44OR");
        // Holding the "Ruler of E44OR" title skips the skill check entirely; without it a
        // PlayerSpiderData needs the skill "light_wyrm" at level 10 or more, while non-player
        // evolvers pass.
        if (target == LIGHT_DRAGON_BYAKU && !hasE44ORBypass) {
            if (evo instanceof PlayerSpiderData psp) {
                // light_wyrm スキルのレベル10以上を確認
                SkillInstance breathSkill = psp.getSkillInstance("light_wyrm");
                // A null instance means the skill is not held at all, which fails just like a
                // level below 10, e.g. level 9.
                if (breathSkill == null || breathSkill.getLevel() < 10) return false;
            }
        }

        return true;
    }

    @Override
    public String getRaceId() {
        return "light_dragon";
    }

    /**
     * Linear scan with an exact, case-sensitive match; a null id or one that matches no constant
     * returns null.
     */
    public static LightDragonEvolution fromId(String id) {
        if (id == null) return null;
        for (LightDragonEvolution evolution : values()) {
            if (evolution.getId().equals(id)) return evolution;
        }
        return null;
    }

    @Override
    public RaceStats getStats() {
        // LightDragonStats seeds its randomness from this constant's id, so the input for a given
        // form is the same on every call.
        return LightDragonStats.getStatsForEvolution(this);
    }

    @Override
    public RaceSkillInstances getSkillInstances() {
        // Both forms get the same kind of instance, a new one on each call, regardless of which
        // constant is asked.
        return LightDragonSkillInstances.getDefault();
    }

    /**
     * 進化段階の説明を取得
     */
    @Override
    public String getDescription() {
        // The switch expression has no default, so adding a constant fails to compile until a case
        // is added here and in the other per-form switches.
        return switch (this) {
            case LIGHT_WYRM ->
                    "A dragon born from the light attribute. Radiates holy power and possesses balanced physical and magical abilities with flight capability.";
            case LIGHT_DRAGON_BYAKU ->
                    "The ultimate light dragon with comprehensive abilities across all domains. Possesses perfectly balanced physical and magical power, radiating blinding holy light. Danger level S.";
        };
    }

    /**
     * モデル名のプレフィックスを取得
     */
    @Override
    public String getModelPrefix() {
        // Each prefix is the same string as the constant's id.
        return switch (this) {
            case LIGHT_WYRM -> "light_wyrm";
            case LIGHT_DRAGON_BYAKU -> "light_dragon_byaku";
        };
    }

    /**
     * 基本形態（LIGHT_WYRM）かどうか
     */
    public boolean isBaseForm() {
        // True only for LIGHT_WYRM, the one form without prerequisites.
        return this == LIGHT_WYRM;
    }
}
