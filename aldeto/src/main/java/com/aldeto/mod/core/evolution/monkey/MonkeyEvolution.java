/*
 * Defines the monkey race's evolution forms (currently only ANOGRATCH), each with an id, display
 * name, rank, level cap, skill points per level, evolution bonus and a set of prerequisite forms.
 * Stats come from MonkeyStats and skill instances from MonkeySkillInstances, while the description
 * and model prefix come from switches over the constants. getPossibleEvolutions offers every form
 * that lists the current one as a prerequisite, once the evolver's level reaches the current
 * form's cap. ANOGRATCH lists no prerequisites, so with this single constant the result is always
 * empty.
 */
package com.aldeto.mod.core.evolution.monkey;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.RaceStats;
import com.aldeto.mod.core.evolution.SpiderEvolver;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public enum MonkeyEvolution implements Evolution {
    // 初始进化
    ANOGRATCH("anogratch", "Anogratch", SpiderEvolution.MonsterRank.D, 20, 20, 100);

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    /**
     * Holds the forms that must come before this one; an empty set marks a starting form.
     */
    private final Set<Evolution> prerequisites;

    MonkeyEvolution(String id, String name, SpiderEvolution.MonsterRank rank, int maxLevel,
                    int skillPoints, int evoBonus, MonkeyEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPoints;
        this.evolutionBonusPoints = evoBonus;
        // A null or empty varargs array becomes the shared empty set. Otherwise a LinkedHashSet
        // keeps the declaration order and drops duplicates.
        this.prerequisites = (prerequisites == null || prerequisites.length == 0)
                ? Collections.emptySet()
                : new LinkedHashSet<>(Arrays.asList(prerequisites));
    }

    // ===== 实现 Evolution 接口方法 =====
    @Override
    public String getId() { return id; }

    @Override
    public String getName() { return name; }

    @Override
    public SpiderEvolution.MonsterRank getRank() { return rank; }

    @Override
    public int getMaxLevel() { return maxLevel; }

    @Override
    public int getSkillPointsPerLevel() { return skillPointsPerLevel; }

    @Override
    public int getEvolutionBonusPoints() { return evolutionBonusPoints; }

    // 非飞行种族
    @Override
    public boolean canFly() { return false; }

    @Override
    public boolean canHoldItem() { return true; }

    @Override
    public boolean canWearArmor() { return true; }

    @Override
    public Set<Evolution> getPrerequisites() {
        // A fresh copy is returned each call, so callers cannot change the set stored in the enum
        // constant.
        return new LinkedHashSet<>(prerequisites);
    }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // A target qualifies only if this form is in its prerequisites and the level check below
        // passes; results keep enum declaration order.
        return Arrays.stream(values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());
    }

    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        if (!(target instanceof MonkeyEvolution)) return false;
        // The gate uses this form's cap, not the target's: for ANOGRATCH (cap 20), level 19 is
        // refused and level 20 passes.
        if (evo.getLevel() < getMaxLevel()) return false;
        return true;
    }

    @Override
    public String getRaceId() { return "monkey"; }

    /**
     * Matches ids exactly and case-sensitively, and returns null for a null or unknown id.
     */
    public static MonkeyEvolution fromId(String id) {
        if (id == null) return null;
        for (MonkeyEvolution evolution : values()) {
            if (evolution.getId().equals(id)) {
                return evolution;
            }
        }
        return null;
    }
    @Override
    public RaceStats getStats() {
        return MonkeyStats.getStatsForEvolution(this);
    }

    @Override
    public RaceSkillInstances getSkillInstances() {
        return MonkeySkillInstances.getDefault();
    }

    @Override
    public String getDescription() {
        // The switch has no default, so adding a constant without a case here stops compilation.
        return switch (this) {
            case ANOGRATCH -> "Also known as \"Monkey,\" this monster has a unique Skill called \"Revenge.\" " +
                    "Since they have a breeding season, their increasing numbers can become a serious threat. " +
                    "While an individual has a danger level of D, they can be ranked as S depending on their numbers. " +
                    "Individuals living in the Great Elroe Labyrinth possess the \"Night Vision\" skill. Size: Normal human.";
        };
    }

    @Override
    public String getModelPrefix() {
        return switch (this) {
            case ANOGRATCH -> "anogratch";
        };
    }

    public boolean isBaseForm() {
        return this == ANOGRATCH;
    }
}
