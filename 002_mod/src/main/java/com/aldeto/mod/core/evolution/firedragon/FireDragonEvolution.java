/*
 * Defines the fire dragon race as five enum stages, each carrying an id, display name, rank, level
 * cap, per-level skill points, evolution bonus, flight flag and prerequisite stages.
 * getPossibleEvolutions finds the stages that list the current one as a prerequisite, then filters
 * them by level and by skill or title conditions checked against the SpiderEvolver. From two
 * stages it may also add the light dragon LIGHT_WYRM. Stats and skill instances come from
 * FireDragonStats and FireDragonSkillInstances, and fromId turns a stored id string back into a
 * stage.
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
 * 炎龍族の進化パスと関連データ定義
 * - ELROE_GUNERAVE・ELROE_GUNESOHKAからは光龍族のLIGHT_WYRMへも進化できます。
 */
public enum FireDragonEvolution implements Evolution {
    // ========== 炎龍族の進化パス ==========
    ELROE_GUNERUSH("elroe_gunerush", "Elroe Gunerush", SpiderEvolution.MonsterRank.D, 20, 35, 175, false),
    /**
     * Each stage names the one before it as its prerequisite, forming a straight chain, so stages
     * must stay in this order because an enum constant cannot refer to a later one.
     */
    ELROE_GUNESEVEN("elroe_guneseven", "Elroe Guneseven", SpiderEvolution.MonsterRank.C, 20, 30, 300, false, ELROE_GUNERUSH),
    ELROE_GUNERAVE("elroe_gunerave", "Elroe Gunerave", SpiderEvolution.MonsterRank.B, 30, 35, 400, false, ELROE_GUNESEVEN),
    ELROE_GUNESOHKA("elroe_gunesohka", "Elroe Gunesohka", SpiderEvolution.MonsterRank.A, 35, 45, 600, false, ELROE_GUNERAVE),
    /**
     * No stage names this one as a prerequisite, so its possible evolutions come only from this
     * enum's filter and are empty; it is the only stage with flight.
     */
    FIRE_DRAGON_REND("fire_dragon_rend", "Fire Dragon", SpiderEvolution.MonsterRank.S, 99999, 50, 1000, true, ELROE_GUNESOHKA);

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    /**
     * Held as Set<Evolution> for the interface, although the constructor accepts only fire dragon
     * stages.
     */
    private final Set<Evolution> prerequisites; // 複合的な前提条件をサポート
    private final boolean canFly;

    FireDragonEvolution(String id, String name, SpiderEvolution.MonsterRank rank, int maxLevel, int skillPoints, int evoBonus, boolean canFly, FireDragonEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPoints;
        this.evolutionBonusPoints = evoBonus;
        this.canFly = canFly;
        // With no prerequisites the varargs array has length zero and the shared empty set is
        // used; otherwise LinkedHashSet keeps the declared order.
        this.prerequisites = prerequisites != null && prerequisites.length > 0 ?
                new LinkedHashSet<>(Arrays.asList(prerequisites)) : Collections.emptySet();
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
        // Returns a copy so that callers cannot change the set shared by the enum constant.
        return new LinkedHashSet<>(prerequisites);
    }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // The level gate uses the current stage's cap, not the target's: from ELROE_GUNESEVEN (cap
        // 20), ELROE_GUNERAVE is offered once the evolver reaches level 20.
        List<Evolution> evolutions = Arrays.stream(FireDragonEvolution.values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());
        // ELROE_GUNERAVE・ELROE_GUNESOHKAからは光龍族への分岐あり
        if (this == ELROE_GUNERAVE || this == ELROE_GUNESOHKA) {
            LightDragonEvolution lightWyrm = LightDragonEvolution.LIGHT_WYRM;
            // The same current-stage level gate applies, so 30 is needed from ELROE_GUNERAVE and
            // 35 from ELROE_GUNESOHKA; LIGHT_WYRM is added after any fire stages.
            if (meetsLightWyrmConditions(evo)) {
                evolutions.add(lightWyrm);
            }
        }
        return evolutions;
    }

    /**
     * LIGHT_WYRMへの進化条件を満たしているかを判定
     * プレイヤーの場合は光属性が必要
     */
    private boolean meetsLightWyrmConditions(SpiderEvolver evo) {
        if (evo.getLevel() < this.getMaxLevel()) return false;

        // Evolvers that are not PlayerSpiderData skip the light attribute check and only need the
        // level.
        if (evo instanceof PlayerSpiderData psp && !psp.isLightAttribute()) return false;

        return true;
    }

    /**
     * 進化条件を満たしているかを判定
     */
    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        // Guards against a non-fire target, although the caller passes only values of this enum.
        if (!(target instanceof FireDragonEvolution)) return false;

        // 1. レベル確認
        if (evo.getLevel() < this.getMaxLevel()) return false;

        // 2. 特殊条件: FIRE_DRAGON_RENDへ進化するにはfire_wyrmスキルLv10以上が必要（「Ruler of E44OR」の称号があれば免除）
        boolean hasE44ORBypass = evo.hasTitle("Ruler of E44OR");

        // Example: a player at ELROE_GUNESOHKA level 35 with fire_wyrm at level 9 is refused
        // unless it holds the title; a missing skill counts as a failure; non-player evolvers skip
        // the skill check entirely.
        if (target == FIRE_DRAGON_REND && !hasE44ORBypass) {
            if (evo instanceof PlayerSpiderData psp) {
                SkillInstance inst = psp.getSkillInstance("fire_wyrm");
                if (inst == null || inst.getLevel() < 10) return false;
            }
        }

        return true;
    }

    @Override
    public String getRaceId() {
        return "fire_dragon";
    }

    /**
     * ID文字列からFireDragonEvolutionを取得
     */
    public static FireDragonEvolution fromId(String id) {
        if (id == null) {
            return null;
        }

        // Linear scan over all stages; an unknown id yields null just as a null id does.
        for (FireDragonEvolution evolution : FireDragonEvolution.values()) {
            if (evolution.getId().equals(id)) {
                return evolution;
            }
        }

        return null;
    }

    @Override
    public RaceStats getStats() {
        return FireDragonStats.getStatsForEvolution(this);
    }

    @Override
    public RaceSkillInstances getSkillInstances() {
        // Every stage returns the same default skill set, unlike getStats, which depends on the
        // stage.
        return FireDragonSkillInstances.getDefault();
    }

    @Override
    public String getDescription() {
        // A switch expression over this enum has no default, so adding a stage without a case here
        // fails to compile.
        return switch (this) {
            case ELROE_GUNERUSH -> "Small fire wyrms with heat-resistant scales. The humble beginnings of the fire dragon lineage.";
            case ELROE_GUNESEVEN -> "An evolved fire wyrm. Dragon scales begin to develop, and it can overeat to grow stronger.";
            case ELROE_GUNERAVE -> "A more developed fire dragon with fire enhancement abilities and improved evasion.";
            case ELROE_GUNESOHKA -> "An advanced fire dragon with imperial scales, flame attacks, and leadership abilities.";
            case FIRE_DRAGON_REND -> "A true fire dragon with comprehensive fire-based abilities, flight, and commanding presence. Danger level S.";
        };
    }

    @Override
    public String getModelPrefix() {
        // Each prefix currently equals the stage id.
        return switch (this) {
            case ELROE_GUNERUSH -> "elroe_gunerush";
            case ELROE_GUNESEVEN -> "elroe_guneseven";
            case ELROE_GUNERAVE -> "elroe_gunerave";
            case ELROE_GUNESOHKA -> "elroe_gunesohka";
            case FIRE_DRAGON_REND -> "fire_dragon_rend";
        };
    }

    /**
     * ELROE_GUNERUSH is the only stage declared without prerequisites.
     */
    public boolean isBaseForm() {
        return this == ELROE_GUNERUSH;
    }
}
