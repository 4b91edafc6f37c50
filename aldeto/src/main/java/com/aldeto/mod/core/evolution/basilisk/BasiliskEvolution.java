/*
 * Defines the basilisk race's evolution stages as enum constants that implement Evolution. Each
 * constant carries its rank, level cap, skill points per level and evolution bonus. Stats come
 * from BasiliskStats by constant, so a new stage needs an entry there as well as here. Targets are
 * found by scanning every constant for one that lists the current stage as a prerequisite and
 * whose conditions the SpiderEvolver's level meets. Because the single constant declares no
 * prerequisites, that scan yields an empty list.
 */
package com.aldeto.mod.core.evolution.basilisk;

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

public enum BasiliskEvolution implements Evolution {

    /**
     * The arguments after the name are the rank, a max level of 20, 25 skill points per level and
     * a 300-point evolution bonus. No prerequisites are passed.
     */
    ELROE_BASILISK("elroe_basilisk", "Elroe Basilisk", SpiderEvolution.MonsterRank.C, 20, 25, 300);

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    private final Set<Evolution> prerequisites;

    BasiliskEvolution(String id, String name, SpiderEvolution.MonsterRank rank,
                          int maxLevel, int skillPoints, int evoBonus,
                          BasiliskEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPoints;
        this.evolutionBonusPoints = evoBonus;
        // A LinkedHashSet keeps the varargs in declaration order and drops duplicates. When no
        // prerequisites are passed, the field holds the immutable empty set.
        this.prerequisites = prerequisites != null && prerequisites.length > 0
                ? new LinkedHashSet<>(Arrays.asList(prerequisites))
                : Collections.emptySet();
    }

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

    @Override
    public boolean canFly() { return false; }
    @Override
    public boolean canHoldItem() { return true; }

    @Override
    public Set<Evolution> getPrerequisites() {
        // Returns a fresh copy, so callers cannot change the stored set, including the immutable
        // empty one.
        return new LinkedHashSet<>(prerequisites);
    }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // A target qualifies only if it lists this stage among its prerequisites and passes
        // meetsEvolutionConditions. The order of values() sets the list order.
        return Arrays.stream(BasiliskEvolution.values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());
    }

    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        if (!(target instanceof BasiliskEvolution)) return false;
        // The evolver must have reached this stage's max level: for ELROE_BASILISK, level 19 fails
        // and level 20 passes.
        if (evo.getLevel() < this.getMaxLevel()) return false;
        return true;
    }

    @Override
    public String getRaceId() { return "basilisk"; }

    /**
     * Does a linear, case-sensitive match on the id. Returns null both for a null id and for an id
     * that no constant has.
     */
    public static BasiliskEvolution fromId(String id) {
        if (id == null) return null;
        for (BasiliskEvolution evo : values()) {
            if (evo.getId().equals(id)) return evo;
        }
        return null;
    }

    @Override
    public RaceStats getStats() {
        return BasiliskStats.getStatsForEvolution(this);
    }

    @Override
    public RaceSkillInstances getSkillInstances() {
        return BasiliskSkillInstances.getDefault();
    }

    @Override
    public String getDescription() {
        // This switch expression has no default, so it must cover every constant. A new stage will
        // not compile until it gets a description here and a model prefix below.
        return switch (this) {
            case ELROE_BASILISK
                    -> "Also known as Petrification Lizard, this gray-colored, lizard-like monster measures just a little over 1 meter in length. It petrifies its opponents with its inherent skill Demon Eye of Petrification. Furthermore, it can use Earth Magic, although there is no opportunity to demonstrate this in the story. It employs a strategy in which it shoots soil created by Earth Magic, but it had no time to do so when caught. Taking the troublesome petrified condition into account, its danger level is C.";
        };
    }

    @Override
    public String getModelPrefix() {
        return switch (this) {
            case ELROE_BASILISK -> "elroe_basilisk";
        };
    }
}
