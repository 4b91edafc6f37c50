/*
 * Defines the light dragon race's evolution forms as enum constants, each with a rank, level cap,
 * skill points per level, evolution bonus points, a flight flag and prerequisite forms. Stats and
 * skill instances come from LightDragonStats and LightDragonSkillInstances. getPossibleEvolutions
 * scans every constant for forms that list the current form as a prerequisite and that pass the
 * level and attribute checks in meetsEvolutionConditions.
 */
package com.aldeto.mod.core.evolution.lightdragon;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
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

public enum LightDragonEvolution implements Evolution {
    /**
     * The arguments set maxLevel 35, skillPointsPerLevel 45, evolutionBonusPoints 600 and canFly
     * true; no prerequisites are passed, so this form's prerequisite set is empty.
     */
    LIGHT_WYRM("light_wyrm", "Light Wyrm", SpiderEvolution.MonsterRank.A, 35, 45, 600, true);

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    private final Set<Evolution> prerequisites;

    private final boolean canFly;

    LightDragonEvolution(String id, String name, SpiderEvolution.MonsterRank rank, int maxLevel, int skillPoints, int evoBonus, boolean canFly, Evolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPoints;
        this.evolutionBonusPoints = evoBonus;
        this.canFly = canFly;
        // A null or empty varargs array gets the immutable empty set; otherwise a LinkedHashSet
        // keeps declaration order and drops duplicates.
        this.prerequisites = prerequisites != null && prerequisites.length > 0
                ? new LinkedHashSet<>(Arrays.asList(prerequisites))
                : Collections.emptySet();
    }

    @Override public String getId() { return id; }
    @Override public String getName() { return name; }
    @Override public SpiderEvolution.MonsterRank getRank() { return rank; }
    @Override public int getMaxLevel() { return maxLevel; }
    @Override public int getSkillPointsPerLevel() { return skillPointsPerLevel; }
    @Override public int getEvolutionBonusPoints() { return evolutionBonusPoints; }
    @Override public boolean canFly() { return canFly; }

    @Override
    public Set<Evolution> getPrerequisites() {
        // Returns a copy, so callers can modify the result without touching the stored set.
        return new LinkedHashSet<>(prerequisites);
    }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // A form qualifies only if its own prerequisites contain this form; LIGHT_WYRM is the only
        // constant and lists none, so the list comes back empty.
        return Arrays.stream(values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());
    }

    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        if (!(target instanceof LightDragonEvolution)) return false;
        // The level is checked against the current form's cap, not the target's: from LIGHT_WYRM
        // the evolver needs level 35 or more.
        if (evo.getLevel() < getMaxLevel()) return false;
        // The light-attribute check applies only when the evolver is PlayerSpiderData; other
        // SpiderEvolver implementations skip it.
        if (target == LIGHT_WYRM && evo instanceof PlayerSpiderData psp && !psp.isLightAttribute()) return false;
        return true;
    }

    @Override public String getRaceId() { return "light_dragon"; }

    /**
     * Scans values() in order with exact, case-sensitive matching, and returns null for a null id
     * or an id that no constant has.
     */
    public static LightDragonEvolution fromId(String id) {
        if (id == null) return null;
        for (LightDragonEvolution evolution : values()) {
            if (evolution.getId().equals(id)) return evolution;
        }
        return null;
    }

    /**
     * Builds a new stats object on each call, but the values come from the id-seeded overload.
     */
    @Override public RaceStats getStats() { return LightDragonStats.getStatsForEvolution(this); }
    /**
     * Returns a new empty anonymous instance on each call, the same for every form.
     */
    @Override public RaceSkillInstances getSkillInstances() { return LightDragonSkillInstances.getDefault(); }

    @Override
    public String getDescription() {
        // These switch expressions have no default, so adding a constant fails to compile until
        // every switch over this enum, including those in the growth, skill and stats classes,
        // gets a case.
        return switch (this) {
            case LIGHT_WYRM ->
                    "A dragon born from the light attribute. Radiates holy power and possesses balanced physical and magical abilities with flight capability.";
        };
    }

    @Override
    public String getModelPrefix() {
        return switch (this) {
            case LIGHT_WYRM -> "light_wyrm";
        };
    }

    public boolean isBaseForm() {
        return this == LIGHT_WYRM;
    }
}
