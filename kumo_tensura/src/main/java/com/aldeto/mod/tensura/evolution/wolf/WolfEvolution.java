/*
 * Defines the wolf race's evolution forms as enum constants that implement Evolution. Each
 * constant carries display data, a rank and point rates, and hands its stats to WolfStats and its
 * skills to WolfSkillInstances. Evolution paths are stored as prerequisite sets:
 * getPossibleEvolutions finds the forms whose prerequisites include the current one. fromId maps a
 * stored id string back to a constant.
 */
package com.aldeto.mod.tensura.evolution.wolf;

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

public enum WolfEvolution implements Evolution {

    /**
     * Arguments run id, display name, rank, max level, skill points per level, then evolution
     * bonus points. No prerequisites are passed and no other constant lists DIREWOLF as one, so it
     * starts a path and has no further evolutions.
     */
    DIREWOLF("direwolf", "Direwolf", SpiderEvolution.MonsterRank.D, 99999, 30, 300);

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    private final Set<Evolution> prerequisites;

    WolfEvolution(String id, String name, SpiderEvolution.MonsterRank rank,
                  int maxLevel, int skillPoints, int evoBonus,
                  WolfEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPoints;
        this.evolutionBonusPoints = evoBonus;
        // Null or zero prerequisites become the shared immutable empty set. Otherwise a
        // LinkedHashSet keeps declaration order and drops duplicates.
        this.prerequisites = prerequisites == null || prerequisites.length == 0
                ? Collections.emptySet()
                : new LinkedHashSet<>(Arrays.asList(prerequisites));
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public SpiderEvolution.MonsterRank getRank() { return rank; }
    @Override public int getMaxLevel() { return maxLevel; }
    public RaceStats getStats() { return WolfStats.getStatsForEvolution(this); }
    public RaceSkillInstances getSkillInstances() { return WolfSkillInstances.getDefault(); }
    public int getSkillPointsPerLevel() { return skillPointsPerLevel; }
    public int getEvolutionBonusPoints() { return evolutionBonusPoints; }
    public boolean canFly() { return false; }
    public boolean canHoldItem() { return false; }
    public boolean canWearArmor() { return false; }
    /**
     * Returns a fresh copy, so callers can't change the enum's stored set.
     */
    public Set<Evolution> getPrerequisites() { return new LinkedHashSet<>(prerequisites); }
    public List<Evolution> getPossibleEvolutions() {
        // Scans every constant in turn, so the result follows enum declaration order.
        return Arrays.stream(values())
                .filter(e -> e.prerequisites.contains(this))
                .collect(Collectors.toList());
    }
    /**
     * Produces the same list as the no-argument overload; the evolver argument is not read.
     */
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        return Arrays.stream(values())
                .filter(e -> e.prerequisites.contains(this))
                .collect(Collectors.toList());
    }
    @Override public String getRaceId() { return "wolf"; }
    public String getDescription() { return "A direwolf, a D-rank monster with a powerful pack mentality. Possesses coercion, telepathy, and enhanced olfaction."; }
    public String getModelPrefix() { return "direwolf"; }
    public boolean isBaseForm() { return this == DIREWOLF; }

    /**
     * Matches the id exactly and with case. A null or unknown id gives null, which
     * MixinEvolutionRegistry takes to mean the id is not a wolf form.
     */
    public static WolfEvolution fromId(String id) {
        if (id == null) return null;
        for (WolfEvolution evolution : values()) {
            if (evolution.id.equals(id)) return evolution;
        }
        return null;
    }
}
