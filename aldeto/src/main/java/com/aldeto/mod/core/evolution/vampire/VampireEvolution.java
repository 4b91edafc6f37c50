/*
 * Describes the vampire race's single evolution stage for the shared Evolution interface. Each
 * constant stores its id, display name, rank and level and skill-point settings, while
 * VampireStats computes its stats on demand. The stage has no prerequisites and no further
 * evolutions, so it is both the first and the last stage of the race. fromId maps stored id
 * strings back to constants.
 */
package com.aldeto.mod.core.evolution.vampire;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceStats;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public enum VampireEvolution implements Evolution {

    /**
     * VAMPIRE caps at level 100, grants 50 skill points per level and 0 bonus points on evolving;
     * its id "vampire" matches what getRaceId reports.
     */
    VAMPIRE("vampire", "Vampire", SpiderEvolution.MonsterRank.D, 100, 50, 0);

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;

    VampireEvolution(String id, String name, SpiderEvolution.MonsterRank rank,
                     int maxLevel, int spPerLevel, int evoBonus) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = spPerLevel;
        this.evolutionBonusPoints = evoBonus;
    }

    @Override
    public String getId() { return id; }

    @Override
    public String getName() { return name; }

    @Override
    public SpiderEvolution.MonsterRank getRank() { return rank; }

    @Override
    public int getMaxLevel() { return maxLevel; }

    /**
     * Each call goes through VampireStats.getStatsForEvolution, which builds a new VampireStats
     * object rather than returning a cached one.
     */
    @Override
    public RaceStats getStats() { return VampireStats.getStatsForEvolution(this); }

    @Override
    public int getSkillPointsPerLevel() { return skillPointsPerLevel; }

    @Override
    public int getEvolutionBonusPoints() { return evolutionBonusPoints; }

    @Override
    public boolean canFly() { return false; }

    @Override
    public boolean canHoldItem() { return true; }

    @Override
    public boolean canWearArmor() { return true; }

    @Override
    public Set<Evolution> getPrerequisites() { return Collections.emptySet(); }

    @Override
    public List<Evolution> getPossibleEvolutions() { return Collections.emptyList(); }

    @Override
    public String getRaceId() { return "vampire"; }

    @Override
    public boolean isVampireRace() { return true; }

    /**
     * Matches each constant's id exactly and case-sensitively; a null or unknown id yields null,
     * so callers must check the result.
     */
    public static VampireEvolution fromId(String id) {
        if (id == null) return null;
        for (VampireEvolution evo : values()) {
            if (evo.id.equals(id)) return evo;
        }
        return null;
    }

    @Override
    public String getDescription() {
        return "Vampires are a mysterious humanoid race with pale skin and a thirst for blood. " +
                "They possess high magic and resistance, with stats that grow faster than humans.";
    }
}
