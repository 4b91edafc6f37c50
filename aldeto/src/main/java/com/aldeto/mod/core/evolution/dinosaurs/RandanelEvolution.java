/*
 * Defines the Randanel race's evolution stages as enum constants. Each constant carries its level
 * cap, skill-point rates, rank, flight flag, skill set and description, and answers the Evolution
 * interface from these. getStats looks the stage up in RandanelStats. Successors are found in
 * reverse: each stage lists the stages it comes from, and getPossibleEvolutions scans every
 * constant for one that names the current stage and passes the level check. With ELROE_RANDANEL
 * the only constant and named by none, that scan returns an empty list.
 */
package com.aldeto.mod.core.evolution.dinosaurs;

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
 * RandanelEvolution — enum of all Elroe Randanel evolution stages.
 * Currently only the base form "Elroe Randanel" is defined.
 */
public enum RandanelEvolution implements Evolution {

    // ── Base form ──────────────────────────────────────────────────────────────
    // Monster Rank D | MaxLv10 | MaxSP20 | BonusSP100
    // HP125 MP25 SP125(Y)105(R) STR78 DEF65 INT22 MDEF34 SPD77
    // Active: PoisonFang(3) PoisonClaw(3) Cooperation(7)
    // NightVision(6) PoisonResistance(3)
    ELROE_RANDANEL("elroe_randanel", "Elroe Randanel", 10, 20, 100,
            SpiderEvolution.MonsterRank.D,
            false,
            RandanelStats.ELROE_RANDANEL,
            RandanelSkillInstances.getDefault(),
            "Small dinosaur-like monsters that always move in groups of three."
    );

    // ── Fields ─────────────────────────────────────────────────────────────────
    private final String id;
    private final String name;
    private final int    maxLevel;
    private final int    skillPointsPerLevel;
    private final int    evolutionBonusPoints;
    private final SpiderEvolution.MonsterRank rank;
    private final boolean canFly;
    private final RaceStats          stats;
    private final RaceSkillInstances skillInstances;
    private final String             description;
    private final Set<Evolution> prerequisites;

    /**
     * Prerequisites must be constants declared earlier in the enum, because a reference to a later
     * constant is an illegal forward reference and does not compile.
     */
    RandanelEvolution(String id, String name, int maxLevel, int skillPointsPerLevel,
                      int evolutionBonusPoints, SpiderEvolution.MonsterRank rank,
                      boolean canFly, RaceStats stats,
                      RaceSkillInstances skillInstances, String description,
                      RandanelEvolution... prerequisites) {
        this.id                   = id;
        this.name                 = name;
        this.maxLevel             = maxLevel;
        this.skillPointsPerLevel  = skillPointsPerLevel;
        this.evolutionBonusPoints = evolutionBonusPoints;
        this.rank                 = rank;
        this.canFly               = canFly;
        this.stats                = stats;
        this.skillInstances       = skillInstances;
        this.description          = description;
        // A constant that lists no prerequisites passes an empty varargs array and gets the
        // immutable empty set. Otherwise a LinkedHashSet keeps the listing order and drops
        // repeats.
        this.prerequisites = (prerequisites == null || prerequisites.length == 0)
                ? Collections.emptySet()
                : new LinkedHashSet<>(Arrays.asList(prerequisites));
    }

    // ── Evolution interface ────────────────────────────────────────────────────
    @Override public String                     getId()                   { return id; }
    @Override public String                     getName()                 { return name; }
    @Override public int                        getMaxLevel()             { return maxLevel; }
    @Override public int                        getSkillPointsPerLevel()  { return skillPointsPerLevel; }
    @Override public int                        getEvolutionBonusPoints() { return evolutionBonusPoints; }
    @Override public SpiderEvolution.MonsterRank getRank()                 { return rank; }
    @Override public boolean                    canFly()                  { return canFly; }
    /** Delegates to RandanelStats. */
    @Override public RaceStats          getStats()          { return RandanelStats.getStatsForEvolution(this); }
    @Override public RaceSkillInstances getSkillInstances() { return skillInstances; }
    @Override public String             getDescription()    { return description; }
    @Override
    public String getModelPrefix() {
        return "elroe_randanel";
    }

    /**
     * Linear scan comparing ids. An unknown id, or null (equals(null) is false), returns null
     * rather than throwing, so callers must check the result.
     */
    public static RandanelEvolution fromId(String id) {
        for (RandanelEvolution ev : values()) {
            if (ev.id.equals(id)) return ev;
        }
        return null;
    }

    public static RandanelEvolution getDefault() {
        return ELROE_RANDANEL;
    }

    // ── Evolution chain methods ────────────────────────────────────────────────
    @Override
    public Set<Evolution> getPrerequisites() {
        // Returns a fresh copy on every call, so a caller may change it without touching the
        // shared set, which can be the immutable empty set.
        return new LinkedHashSet<>(prerequisites);
    }

    /**
     * Returns evolutions that this evolution can advance to.
     */
    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // A constant counts as a successor when its prerequisites contain this stage, and it must
        // then pass meetsEvolutionConditions. An empty list therefore means either that no
        // successor is declared or that the level cap is not yet reached.
        return Arrays.stream(RandanelEvolution.values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());
    }

    /** Checks simple evolution conditions (level etc.) */
    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        // The parameter is typed as Evolution, so any target outside this enum is refused.
        if (!(target instanceof RandanelEvolution)) return false;

        // Normal evolution: being at max level of current form suffices
        if (evo.getLevel() < this.getMaxLevel()) return false;

        // Only the level rule applies. With maxLevel 10, an evolver at level 9 fails, and one at
        // level 10 or higher passes.
        return true;
    }

    /** Race identifier */
    @Override
    public String getRaceId() {
        // Race id shared by every stage of this enum, unlike the per-stage id such as
        // elroe_randanel.
        return "dinosaur";
    }
}
