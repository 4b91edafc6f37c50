/*
 * Defines the centipede race's evolution forms as enum constants implementing Evolution, each
 * carrying an id, display name, monster rank, level cap and point grants for leveling and
 * evolving. Candidate next forms are found by scanning all constants for those whose prerequisites
 * include the current form, then requiring the evolver to have reached the current form's
 * maxLevel. Base stats come from CentipedeStats and skill instances from CentipedeSkillInstances.
 * Descriptions and model prefixes are chosen by switches that must name every constant. fromId
 * resolves saved string ids.
 */
package com.aldeto.mod.core.evolution.centipede;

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

/**
 * Centipede species evolution enum.
 * Defines all centipede evolutions and their properties.
 */
public enum CentipedeEvolution implements Evolution {
    
    // Base form
    ELROE_FERECT(
        "elroe_ferect",
        "Elroe Ferect",
        SpiderEvolution.MonsterRank.F,
        10,
        20,
        100
    );

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    /**
     * Forms that must precede this one. getPrerequisites exposes it only as a copy, while
     * getPossibleEvolutions reads it on sibling constants.
     */
    private final Set<Evolution> prerequisites;

    CentipedeEvolution(String id, String name, SpiderEvolution.MonsterRank rank,
                 int maxLevel, int skillPoints, int evoBonus, 
                 CentipedeEvolution... prereqs) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPoints;
        this.evolutionBonusPoints = evoBonus;
        // ELROE_FERECT passes no prerequisites, so Java supplies an empty array, not null, and the
        // shared immutable empty set is used. Non-empty lists go into a LinkedHashSet, which keeps
        // declaration order and removes repeats.
        this.prerequisites = prereqs == null || prereqs.length == 0 
            ? Collections.emptySet() 
            : new LinkedHashSet<>(Arrays.asList(prereqs));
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
    public boolean canFly() {
        return false;
    }

    @Override
    public Set<Evolution> getPrerequisites() { 
        // Copying on each call keeps this constant's set unchanged whatever the caller does with
        // the result.
        return new LinkedHashSet<>(prerequisites); 
    }

    /**
     * Gets possible evolution targets from this evolution.
     * 
     * @param evo The spider evolver
     * @return List of possible evolution targets
     */
    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // The lookup is inverted: each constant is asked whether it names this form as a
        // prerequisite. With ELROE_FERECT declaring none, nothing matches and the returned list is
        // empty regardless of level.
        return Arrays.stream(values())
            .filter(e -> e.prerequisites.contains(this))
            .filter(e -> meetsEvolutionConditions(e, evo))
            .collect(Collectors.toList());
    }

    /**
     * The level gate compares against this form's own cap. For ELROE_FERECT with maxLevel 10, an
     * evolver at level 10 passes and one at level 9 does not.
     */
    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        // Only allow centipede evolutions when on centipede evolution line
        if (!(target instanceof CentipedeEvolution)) return false;

        // Must be at max level
        if (evo.getLevel() < getMaxLevel()) return false;

        return true;
    }

    @Override
    public String getRaceId() { return "centipede"; }
    
    /**
     * Gets a CentipedeEvolution from its ID.
     * 
     * @param id Evolution ID
     * @return CentipedeEvolution or null if not found
     */
    public static CentipedeEvolution fromId(String id) {
        if (id == null) return null;
        
        // A case-sensitive equals over all constants in declaration order. A null id, or one with
        // different casing or spelling, yields null.
        for (CentipedeEvolution evo : values()) {
            if (evo.getId().equals(id)) {
                return evo;
            }
        }
        
        return null;
    }

    @Override
    public RaceStats getStats() {
        return CentipedeStats.getStatsForEvolution(this);
    }

    @Override
    public RaceSkillInstances getSkillInstances() {
        // A new anonymous RaceSkillInstances is created each time this is called.
        return CentipedeSkillInstances.getDefault();
    }

    @Override
    public String getDescription() {
        // The switch expression has to cover every enum constant to compile, so adding a form
        // means adding its description and model prefix here and below.
        return switch (this) {
            case ELROE_FERECT -> "Centipede-like monsters found in the Elroe region. They rely on numbers to hunt their prey, using a paralyzing poison to immobilize them. A single Ferect's danger level is F. Most of its stats are very low, with the exception of its speed, which is abnormally high.";
        };
    }

    @Override
    public String getModelPrefix() {
        return switch (this) {
            case ELROE_FERECT -> "elroe_ferect";
        };
    }

    /**
     * Checks if this is a base evolution form.
     * 
     * @return true if this is a base form
     */
    public boolean isBaseForm() {
        // Identity comparison works because enum constants are singletons.
        return this == ELROE_FERECT;
    }
}
