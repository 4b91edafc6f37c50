/*
 * Defines the human race's evolution forms as enum constants: a base HUMAN form and four class
 * forms, each listing HUMAN as its prerequisite. Evolution targets are found by scanning all
 * constants for ones whose prerequisite set contains the current form. The level-aware overload
 * opens those targets only at evolver level 10 or above. Stats are not stored here but are built
 * on each call through HumanStats.
 */
package com.aldeto.mod.core.evolution.human;

import com.aldeto.mod.core.evolution.Evolution;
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
 * The constant arguments follow the constructor order: id, display name, rank, max level, skill
 * points per level, evolution bonus points, then any prerequisite forms.
 */
public enum HumanEvolution implements Evolution {
    HUMAN(
            "human",
            "Human",
            SpiderEvolution.MonsterRank.D,
            99999,
            50,
            0
    ),
    /**
     * Naming HUMAN as a prerequisite is what makes this form appear in HUMAN's possible
     * evolutions.
     */
    HUMAN_FIGHTER(
            "human_fighter",
            "Fighter",
            SpiderEvolution.MonsterRank.D,
            99999,
            50,
            0,
            HUMAN
    ),
    HUMAN_RANGER(
            "human_ranger",
            "Ranger",
            SpiderEvolution.MonsterRank.D,
            99999,
            50,
            0,
            HUMAN
    ),
    HUMAN_MAGE(
            "human_mage",
            "Mage",
            SpiderEvolution.MonsterRank.D,
            99999,
            50,
            0,
            HUMAN
    ),
    HUMAN_TANKER(
            "human_tanker",
            "Tanker",
            SpiderEvolution.MonsterRank.D,
            99999,
            50,
            0,
            HUMAN
    );

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    /**
     * Holds either the shared empty set or a LinkedHashSet that keeps declaration order and drops
     * duplicate entries.
     */
    private final Set<HumanEvolution> prerequisites;

    HumanEvolution(String id, String name, SpiderEvolution.MonsterRank rank,
                  int maxLevel, int skillPointsPerLevel, int evolutionBonusPoints,
                  HumanEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPointsPerLevel;
        this.evolutionBonusPoints = evolutionBonusPoints;
        // With no varargs the array is empty rather than null, so the emptySet branch covers base
        // forms; an explicit null array is handled the same way.
        this.prerequisites = prerequisites == null || prerequisites.length == 0
                ? Collections.emptySet()
                : new LinkedHashSet<>(Arrays.asList(prerequisites));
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
    public RaceStats getStats() {
        // Stats are rebuilt on every call instead of being cached in a field.
        return HumanStats.getStatsForEvolution(this);
    }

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
    public Set<Evolution> getPrerequisites() {
        // A fresh copy is returned so callers can change it without touching the enum's own set.
        return new LinkedHashSet<>(prerequisites);
    }

    @Override
    public List<Evolution> getPossibleEvolutions() {
        // Reverse lookup over every constant: for HUMAN this yields the four classes in
        // declaration order, and for a class form it yields an empty list because no constant
        // lists a class as its prerequisite.
        return Arrays.stream(HumanEvolution.values())
                .filter(e -> e.prerequisites.contains(this))
                .collect(Collectors.toList());
    }

    @Override
    public String getRaceId() { return "human"; }

    public static HumanEvolution fromId(String id) {
        if (id == null) return null;
        // Linear, case-sensitive match on the id; a null or unknown id returns null rather than
        // throwing.
        for (HumanEvolution evo : HumanEvolution.values()) {
            if (evo.id.equals(id)) return evo;
        }
        return null;
    }

    public boolean isBaseForm() {
        return this == HUMAN;
    }

    public boolean isHumanClass() {
        return this == HUMAN_FIGHTER ||
                this == HUMAN_RANGER ||
                this == HUMAN_MAGE ||
                this == HUMAN_TANKER;
    }

    @Override
    public boolean isClass() {
        return isHumanClass();
    }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evolver) {
        // A level of 9 falls through to the empty list, while 10 or more opens the four class
        // forms.
        if (this == HUMAN && evolver.getLevel() >= 10) {
            return Arrays.stream(HumanEvolution.values())
                    .filter(e -> e.prerequisites.contains(this))
                    .collect(Collectors.toList());
        }

        if (isHumanClass() && evolver.getLevel() >= 10) {
            // A class form delegates to HUMAN with the same evolver, so it receives HUMAN's list
            // of class forms.
            return HUMAN.getPossibleEvolutions(evolver);
        }

        // The immutable empty list is returned for every form whose level gate is not met.
        return List.of();
    }

    @Override
    public String getDescription() {
        // The switch expression has no default, so the compiler rejects it if a constant is added
        // without its own case.
        return switch (this) {
            case HUMAN -> "Humans are a versatile race with balanced stats and aging bonuses.";
            case HUMAN_FIGHTER -> "Fighters focus on physical combat, gaining extra Attack and HP growth.";
            case HUMAN_RANGER -> "Rangers focus on speed and precision, gaining extra Attack and Speed growth.";
            case HUMAN_MAGE -> "Mages focus on arcane power, gaining extra MP and Magic growth.";
            case HUMAN_TANKER -> "Tankers focus on survivability, gaining extra HP, Defense, and Resistance growth.";
        };
    }
}
