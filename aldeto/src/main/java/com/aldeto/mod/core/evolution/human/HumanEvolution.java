/*
 * Defines the human race's evolution tree: a base HUMAN form, four classes and HIGH_HUMAN, with
 * HUMAN as the only prerequisite of each of the other five. Each constant carries its id, display
 * name, rank, level cap, skill points per level and one-time evolution bonus, while base stats
 * come from HumanStats on each getStats call. One lookup inverts the prerequisite sets without
 * regard to level; the other takes a SpiderEvolver and gates choices on its level, letting classes
 * switch among themselves until HIGH_HUMAN unlocks at level 100.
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

public enum HumanEvolution implements Evolution {
    HUMAN("human", "Human", SpiderEvolution.MonsterRank.D, 100, 50, 0),
    HUMAN_FIGHTER("human_fighter", "Fighter", SpiderEvolution.MonsterRank.D, 100, 50, 0, HUMAN),
    HUMAN_RANGER("human_ranger", "Ranger", SpiderEvolution.MonsterRank.D, 100, 50, 0, HUMAN),
    HUMAN_MAGE("human_mage", "Mage", SpiderEvolution.MonsterRank.D, 100, 50, 0, HUMAN),
    HUMAN_TANKER("human_tanker", "Tanker", SpiderEvolution.MonsterRank.D, 100, 50, 0, HUMAN),
    HIGH_HUMAN("high_human", "High Human", SpiderEvolution.MonsterRank.B, 99999, 50, 1500, HUMAN);
    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    private final Set<HumanEvolution> prerequisites;
    /**
     * A LinkedHashSet keeps prerequisites in declaration order and drops duplicates; with no
     * varargs, as for HUMAN, the field holds the shared immutable empty set.
     */
    HumanEvolution(String id, String name, SpiderEvolution.MonsterRank rank, int maxLevel, int spPerLevel, int evoBonus, HumanEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = spPerLevel;
        this.evolutionBonusPoints = evoBonus;
        this.prerequisites = prerequisites == null || prerequisites.length == 0 ? Collections.emptySet() : new LinkedHashSet<>(Arrays.asList(prerequisites));
    }
    public String getId() {
        return this.id;
    }
    public String getName() {
        return this.name;
    }
    public SpiderEvolution.MonsterRank getRank() {
        return this.rank;
    }
    public int getMaxLevel() {
        return this.maxLevel;
    }
    /**
     * Each call goes through HumanStats, so every form except HIGH_HUMAN gets a newly built stats
     * object, not a cached one.
     */
    public RaceStats getStats() {
        return HumanStats.getStatsForEvolution(this);
    }
    public int getSkillPointsPerLevel() {
        return this.skillPointsPerLevel;
    }
    public int getEvolutionBonusPoints() {
        return this.evolutionBonusPoints;
    }
    public boolean canFly() {
        return false;
    }
    public boolean canHoldItem() {
        return true;
    }
    public boolean canWearArmor() {
        return true;
    }
    /**
     * Returns a fresh copy so callers can add or remove entries without altering the constant's
     * own set.
     */
    public Set<Evolution> getPrerequisites() {
        return new LinkedHashSet<>(this.prerequisites);
    }
    /**
     * Ignores level: for HUMAN it yields the four classes and HIGH_HUMAN in declaration order, and
     * for every other constant an empty list.
     */
    public List<Evolution> getPossibleEvolutions() {
        return Arrays.stream(values())
                .filter(e -> e.prerequisites.contains(this))
                .collect(java.util.stream.Collectors.toList());
    }
    public String getRaceId() {
        return "human";
    }
    /**
     * Linear scan with an exact, case-sensitive id match; null or an unknown id gives null instead
     * of throwing.
     */
    public static HumanEvolution fromId(String id) {
        if (id == null) return null;
        for (HumanEvolution evolution : values()) {
            if (evolution.id.equals(id)) return evolution;
        }
        return null;
    }
    public boolean isBaseForm() {
        return this == HUMAN;
    }
    public boolean isHumanClass() {
        return this == HUMAN_FIGHTER || this == HUMAN_RANGER || this == HUMAN_MAGE || this == HUMAN_TANKER;
    }
    public boolean isClass() {
        return this.isHumanClass();
    }

    // Classes open up at level 10 and may be switched until level 100, where High Human becomes available.
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // This check must stay ahead of the level-10 one, or a HUMAN at level 100 would be offered
        // the classes instead of HIGH_HUMAN.
        if (this == HUMAN && evo.getLevel() >= 100) {
            return List.of(HIGH_HUMAN);
        }
        // Covers levels 10 to 99; isClass filters out HIGH_HUMAN even though it also lists HUMAN
        // as a prerequisite.
        if (this == HUMAN && evo.getLevel() >= 10) {
            return Arrays.stream(values())
                    .filter(e -> e.prerequisites.contains(this) && e.isClass())
                    .collect(java.util.stream.Collectors.toList());
        }
        // A class between levels 10 and 99 gets all four classes, itself included, so a level 50
        // Fighter may pick Ranger, Mage or Tanker, or stay Fighter.
        if (this.isHumanClass() && evo.getLevel() >= 10 && evo.getLevel() < 100) {
            return Arrays.stream(values())
                    .filter(e -> e.prerequisites.contains(HUMAN) && e.isClass())
                    .collect(java.util.stream.Collectors.toList());
        }
        if (this.isHumanClass() && evo.getLevel() >= 100) {
            return List.of(HIGH_HUMAN);
        }
        // Reached by HIGH_HUMAN at every level and by HUMAN or any class below level 10.
        return List.of();
    }
    public String getDescription() {
        switch (this) {
            case HUMAN:
                return "Humans are a versatile race with balanced stats and aging bonuses.";
            case HUMAN_FIGHTER:
                return "Fighters focus on physical combat, gaining extra Attack and HP growth.";
            case HUMAN_RANGER:
                return "Rangers focus on speed and precision, gaining extra Attack and Speed growth.";
            case HUMAN_MAGE:
                return "Mages focus on arcane power, gaining extra MP and Magic growth.";
            case HUMAN_TANKER:
                return "Tankers focus on survivability, gaining extra HP, Defense, and Resistance growth.";
            case HIGH_HUMAN:
                return "Transcendent humans who have broken past mortal limits. B-rank beings with superior stats and growth beyond ordinary humans.";
        }
        throw new IncompatibleClassChangeError();
    }
}
