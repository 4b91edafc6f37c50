/*
 * Defines the snake race's evolution forms as enum constants, each holding an id, display name,
 * rank (reusing the spider MonsterRank), level cap, skill-point rates and the earlier forms it
 * evolves from. Stats come from SnakeStats and skills from SnakeSkillInstances. Next forms are
 * found by scanning every constant for one that lists the current form as a prerequisite, so the
 * evolution graph is stored on the target side. Reaching the current form's level cap is the only
 * gate.
 */
package com.aldeto.mod.core.evolution.snakes;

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
 * Snake evolution line.
 */
public enum SnakeEvolution implements Evolution {

    ELROE_BALADORADO(
            "elroe_baladorado", "Elroe Baladorado", SpiderEvolution.MonsterRank.C,
            20, 25, 300
    );

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    private final Set<Evolution> prerequisites;

    SnakeEvolution(String id, String name, SpiderEvolution.MonsterRank rank,
                   int maxLevel, int skillPoints, int evoBonus, SnakeEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPoints;
        this.evolutionBonusPoints = evoBonus;
        // A null or empty varargs array becomes the shared immutable empty set; otherwise a
        // LinkedHashSet keeps the declared order and collapses repeated entries.
        this.prerequisites = (prerequisites == null || prerequisites.length == 0) ? Collections.emptySet() : new LinkedHashSet<>(Arrays.asList(prerequisites));
    }

    @Override public String getId() { return id; }
    @Override public String getName() { return name; }
    @Override public SpiderEvolution.MonsterRank getRank() { return rank; }
    @Override public int getMaxLevel() { return maxLevel; }
    @Override public int getSkillPointsPerLevel() { return skillPointsPerLevel; }
    @Override public int getEvolutionBonusPoints() { return evolutionBonusPoints; }
    @Override public boolean canFly() { return false; }
    /**
     * Returns a fresh copy on each call, so callers can change the result without touching the
     * stored set, which may be immutable.
     */
    @Override public Set<Evolution> getPrerequisites() { return new LinkedHashSet<>(prerequisites); }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // Keeps constants whose prerequisites include this form and that pass the level check;
        // since ELROE_BALADORADO declares no prerequisites, the list is currently empty.
        return Arrays.stream(SnakeEvolution.values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());
    }

    /**
     * Compares the player's level against this form's cap, not the target's: at cap 20, level 19
     * is rejected and level 20 passes.
     */
    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        if (!(target instanceof SnakeEvolution)) return false;
        // Only the level requirement applies to snakes
        if (evo.getLevel() < getMaxLevel()) return false;
        return true;
    }

    @Override public String getRaceId() { return "snake"; }

    /**
     * Returns null for a null id or one that no constant matches; matching is exact and
     * case-sensitive.
     */
    public static SnakeEvolution fromId(String id) {
        if (id == null) return null;
        for (SnakeEvolution e : SnakeEvolution.values()) if (e.getId().equals(id)) return e;
        return null;
    }

    @Override
    public RaceStats getStats() {
        return SnakeStats.getStatsForEvolution(this);
    }

    @Override
    public RaceSkillInstances getSkillInstances() {
        return SnakeSkillInstances.getDefault();
    }

    @Override
    public String getDescription() {
        return switch (this) {
            case ELROE_BALADORADO -> "Also known as the Elroe Baladorado, this large segmented snake is a dangerous C-rank predator. " +
                    "Its venomous fangs and dragon-like scales make it a formidable hunter in the Elroe Labyrinth. " +
                    "Uses heat perception to track prey. Danger level C.";
        };
    }

    @Override
    public String getModelPrefix() {
        return switch (this) {
            case ELROE_BALADORADO -> "elroe_baladorado";
            default -> throw new IncompatibleClassChangeError();
        };
    }

    /**
     * Only ELROE_BALADORADO counts as the starting snake form.
     */
    public boolean isBaseForm() {
        return this == ELROE_BALADORADO;
    }
}
