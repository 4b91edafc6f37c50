/*
 * Defines the frog race's evolution forms as an enum, each with an id, display name, rank, level
 * cap, point values and the set of forms it evolves from. getPossibleEvolutions walks every
 * constant and keeps those that list the current form as a prerequisite, once the evolver's level
 * reaches the current form's cap. Stats come from FrogStats by form. Skill instances are a fresh
 * empty RaceSkillInstances from FrogSkillInstances.
 */
package com.aldeto.mod.core.evolution.frog;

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

public enum FrogEvolution implements Evolution {

    /**
     * ELROE_FROG must stay declared before ELROE_GEAFROG, because ELROE_GEAFROG's arguments read
     * it and a constant cannot refer to a later one in its initializer.
     */
    ELROE_FROG("elroe_frog", "Elroe Frog", SpiderEvolution.MonsterRank.E, 10, 20, 100),
    ELROE_GEAFROG("elroe_geafrog", "Elroe Geafrog", SpiderEvolution.MonsterRank.D, 20, 20, 100, ELROE_FROG);

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    private final Set<Evolution> prerequisites;

    FrogEvolution(String id, String name, SpiderEvolution.MonsterRank rank, int maxLevel,
                  int skillPoints, int evoBonus, FrogEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPoints;
        this.evolutionBonusPoints = evoBonus;
        // With no prerequisites, the varargs array has length 0 and the empty set is used.
        // Otherwise a LinkedHashSet keeps declaration order and drops duplicates.
        this.prerequisites = prerequisites == null || prerequisites.length == 0
                ? Collections.emptySet()
                : new LinkedHashSet<>(Arrays.asList(prerequisites));
    }

    @Override public String getId() { return id; }
    @Override public String getName() { return name; }
    @Override public SpiderEvolution.MonsterRank getRank() { return rank; }
    @Override public int getMaxLevel() { return maxLevel; }
    @Override public int getSkillPointsPerLevel() { return skillPointsPerLevel; }
    @Override public int getEvolutionBonusPoints() { return evolutionBonusPoints; }
    @Override public boolean canFly() { return false; }
    /**
     * Returns a copy, so callers can change the result without touching the stored set.
     */
    @Override public Set<Evolution> getPrerequisites() { return new LinkedHashSet<>(prerequisites); }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // From ELROE_FROG (cap 10), an evolver at level 10 gets [ELROE_GEAFROG] and one at level 9
        // gets an empty list. From ELROE_GEAFROG the list is always empty, as no form lists it as
        // a prerequisite.
        return Arrays.stream(values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());
    }

    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        if (!(target instanceof FrogEvolution)) return false;
        // The level is checked against the current form's cap, not the target's, and reaching that
        // cap is the only level condition.
        if (evo.getLevel() < getMaxLevel()) return false;
        return true;
    }

    @Override
    public String getRaceId() { return "frog"; }

    public boolean isBaseForm() { return this == ELROE_FROG; }

    @Override
    public String getModelPrefix() {
        return switch (this) {
            case ELROE_FROG -> "elroe_frog";
            case ELROE_GEAFROG -> "elroe_geafrog";
        };
    }

    /**
     * Runs a linear, case-sensitive scan; a null or unknown id returns null rather than throwing.
     */
    public static FrogEvolution fromId(String id) {
        if (id == null) return null;
        for (FrogEvolution e : values()) if (e.getId().equals(id)) return e;
        return null;
    }

    @Override
    public RaceStats getStats() {
        return FrogStats.getStatsForEvolution(this);
    }

    @Override
    public RaceSkillInstances getSkillInstances() {
        return FrogSkillInstances.getDefault();
    }

    @Override
    public String getDescription() {
        return switch (this) {
            case ELROE_FROG -> "Also known simply as a frog. Its rainbow-colored body is about three foot long. " +
                               "It uses Poison Synthesis to create a ball of Weak Poison, imbues the ball with acidic qualities with Acid Attack, " +
                               "and shoots at the enemy with Expel. Since its physical capabilities are the same up close or from a distance, " +
                               "it can sometimes catch opponents off guard with its counterattack. Danger level E.";
            case ELROE_GEAFROG -> "The evolved form of the frog that inhabits the Upper Stratum to adjust to the Middle Stratum's environment of the Great Elroe Labyrinth. " +
                                  "Therefore, neither its status nor skills have strengthened dramatically. Danger degree, D";
        };
    }
}
