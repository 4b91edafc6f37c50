/*
 * Defines the two bee forms as enum constants. Each carries fixed progression numbers and a set of
 * earlier forms it evolves from. Successors are found by scanning every constant whose
 * prerequisite set contains this form, then keeping those whose level condition holds against the
 * passed evolver. Stats come from BeeStats, and descriptions and model prefixes come from
 * exhaustive switches, so a new constant must also get a case in each of these switches and in the
 * matching ones in BeeStats and BeeGrowth before the code compiles.
 */
package com.aldeto.mod.core.evolution.bee;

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

public enum BeeEvolution implements Evolution {

    FINJICOTE(
            "finjicote",
            "Finjicote",
            SpiderEvolution.MonsterRank.D,
            20,     // Max leveli
            20,     // Skill point per levelları
            100   // Evolution bonus
    ),

    /**
     * Prerequisites must name constants declared above this one, because an enum constant's
     * arguments cannot refer forward to a later constant.
     */
    HIGH_FINJICOTE(
            "high_finjicote",
            "High Finjicote",
            SpiderEvolution.MonsterRank.D,
            25,
            25,
            200,
            FINJICOTE
    );

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    /**
     * Keeps declaration order and is empty for a base form such as FINJICOTE;
     * getPossibleEvolutions reads this field directly on other constants.
     */
    private final Set<Evolution> prerequisites;

    BeeEvolution(String id, String name, SpiderEvolution.MonsterRank rank,
                 int maxLevel, int skillPoints, int evoBonus,
                 BeeEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPoints;
        this.evolutionBonusPoints = evoBonus;
        // A constant declared with no trailing arguments passes an empty array, not null, so base
        // forms take the empty-set branch; the null check covers only an explicit null array.
        this.prerequisites = prerequisites == null || prerequisites.length == 0 ?
                Collections.emptySet() : new LinkedHashSet<>(Arrays.asList(prerequisites));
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
    public boolean canFly() { return true; } // Bee uçabilir

    @Override
    public boolean canHoldItem() { return false; }

    @Override
    public boolean canWearArmor() { return false; }

    @Override
    public Set<Evolution> getPrerequisites() {
        // Returns a fresh copy, so callers that add or remove entries cannot alter the enum's own
        // set.
        return new LinkedHashSet<>(prerequisites);
    }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // Example: FINJICOTE at evolver level 20 keeps HIGH_FINJICOTE, whose set contains
        // FINJICOTE, but at level 19 the list is empty; HIGH_FINJICOTE always gets an empty list
        // because no constant names it as a prerequisite.
        return Arrays.stream(BeeEvolution.values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());
    }

    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        if (!(target instanceof BeeEvolution)) return false;
        // The level is compared with this form's maxLevel, not the target's, so evolving needs the
        // current form's cap, which is 20 for FINJICOTE.
        if (evo.getLevel() < getMaxLevel()) return false;
        return true;
    }

    @Override
    public String getRaceId() { return "bee"; }

    public static BeeEvolution fromId(String id) {
        if (id == null) return null;
        // Linear scan with an exact, case-sensitive match on id; an unknown id returns null just
        // as a null id does.
        for (BeeEvolution e : values()) if (e.getId().equals(id)) return e;
        return null;
    }

    @Override
    public RaceStats getStats() { return BeeStats.getStatsForEvolution(this); }

    @Override
    public RaceSkillInstances getSkillInstances() { return BeeSkillInstances.getDefault(); }

    @Override
    public String getDescription() {
        return switch (this) {
            case FINJICOTE -> "Also known as a bee, they form nests around their queen and act as soldiers to defend it. " +
                    "They usually travel in groups led by an evolved form, though some operate individually. " +
                    "The variety that lives in the Great Elroe Labyrinth is unique in that it possesses the Night Vision skill. " +
                    "The danger level of an individual is D, but in groups, the level increases according to the size of the swarm.";
            case HIGH_FINJICOTE -> "Also known as Captain Bee. The evolved form of Finjicote. " +
                    "The newly acquired Skills \"Cooperation\" and \"Leadership\" greatly improve the combat capabilities of the squad. " +
                    "The danger level of one individual is D.";
        };
    }

    @Override
    public String getModelPrefix() {
        return switch (this) {
            case FINJICOTE -> "finjicote";
            case HIGH_FINJICOTE -> "high_finjicote";
        };
    }

    public boolean isBaseForm() { return this == FINJICOTE; }
    public boolean isHighForm() { return this == HIGH_FINJICOTE; }
}
