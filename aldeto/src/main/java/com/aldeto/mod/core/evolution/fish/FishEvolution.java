/*
 * Defines the fish race as a single form, ELROE_DAZNATCH, at rank B with a level cap of 25, 30
 * skill points per level and 400 evolution bonus points. It has no prerequisites and
 * getPossibleEvolutions always returns an empty list, so this race offers no evolution path from
 * here. Stats and skills are delegated to FishStats and FishSkillInstances. Flight and item
 * holding are fixed by overrides rather than by constructor arguments.
 */
package com.aldeto.mod.core.evolution.fish;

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

public enum FishEvolution implements Evolution {

    ELROE_DAZNATCH("elroe_daznatch", "Elroe Daznatch",
            SpiderEvolution.MonsterRank.B, 25, 30, 400);

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    private final Set<Evolution> prerequisites;

    /**
     * No constant passes prerequisites, so the set is always the shared immutable empty set.
     */
    FishEvolution(String id, String name, SpiderEvolution.MonsterRank rank,
                  int maxLevel, int skillPoints, int evoBonus,
                  FishEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPoints;
        this.evolutionBonusPoints = evoBonus;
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
    /**
     * Fixed answers for the form: it never flies but may hold items.
     */
    @Override public boolean canFly() { return false; }
    @Override public boolean canHoldItem() { return true; }
    /**
     * Returns a fresh mutable copy, which here is always empty.
     */
    @Override public Set<Evolution> getPrerequisites() { return new LinkedHashSet<>(prerequisites); }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // List.of() is unmodifiable, so callers cannot add to the result.
        return List.of();
    }

    @Override
    public String getRaceId() { return "fish"; }

    /**
     * Case-sensitive exact match on the id; a null or unknown id yields null.
     */
    public static FishEvolution fromId(String id) {
        if (id == null) return null;
        for (FishEvolution evolution : values()) {
            if (evolution.getId().equals(id)) return evolution;
        }
        return null;
    }

    @Override public RaceStats getStats() { return FishStats.getStatsForEvolution(this); }
    @Override public RaceSkillInstances getSkillInstances() { return FishSkillInstances.getDefault(); }

    @Override
    public String getDescription() {
        return switch (this) {
            case ELROE_DAZNATCH -> "Also known as Mysterious Creature. It's a fish with limbs, making it a strange form. Although its main attack is poison because it's hard to predict what it will do by its appearance, the pace is easy to be disarranged. Its danger level is B.";
            default -> throw new IncompatibleClassChangeError();
        };
    }

    @Override
    public String getModelPrefix() {
        return switch (this) {
            case ELROE_DAZNATCH -> "elroe_daznatch";
            default -> throw new IncompatibleClassChangeError();
        };
    }
}
