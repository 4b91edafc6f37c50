/*
 * Defines the four slime evolution stages as enum constants, each holding an id, display name,
 * rank, level cap, skill points per level, evolution bonus and the stages it evolves from. The
 * tree is stored backwards: each stage names its prerequisites, and the possible-evolution methods
 * scan every constant for ones that list the current stage. The overload taking a SpiderEvolver
 * also applies unlock conditions. Lord Slime needs only the Demon Lord title, while the other
 * stages need the evolver to have reached its current form's level cap. Stats and skills are
 * delegated to SlimeStats and SlimeSkillInstances.
 */
package com.aldeto.mod.tensura.evolution.slime;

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
 * Slime evolution tree. Stats, skills and rank are driven by this enum.
 */
public enum SlimeEvolution implements Evolution {

    SLIME("slime", "Slime",
            SpiderEvolution.MonsterRank.F,
            10, 20, 100),

    MASSIVE_SLIME("massive_slime", "Massive Slime",
            SpiderEvolution.MonsterRank.E,
            20, 20, 200,
            SLIME),

    /**
     * A cap of 99999 means Devil Slime passes the level check only at that level, but its only
     * successor, Lord Slime, skips the level check.
     */
    DEVIL_SLIME("devil_slime", "Devil Slime",
            SpiderEvolution.MonsterRank.D,
            99999, 40, 500,
            MASSIVE_SLIME),

    LORD_SLIME("lord_slime", "Lord Slime",
            SpiderEvolution.MonsterRank.LEGENDARY,
            99999, 50, 10000,
            // Evolves from any of the earlier slime forms.
            SLIME, MASSIVE_SLIME, DEVIL_SLIME);

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    private final Set<SlimeEvolution> prerequisites;

    SlimeEvolution(String id, String name, SpiderEvolution.MonsterRank rank,
                   int maxLevel, int skillPoints, int evoBonus,
                   SlimeEvolution... prerequisites) {
        this.id                     = id;
        this.name                   = name;
        this.rank                   = rank;
        this.maxLevel               = maxLevel;
        this.skillPointsPerLevel    = skillPoints;
        this.evolutionBonusPoints   = evoBonus;
        // No prerequisites gives a shared immutable empty set. Otherwise a LinkedHashSet keeps
        // declaration order and drops repeated constants.
        this.prerequisites          = prerequisites == null || prerequisites.length == 0
                ? Collections.emptySet()
                : new LinkedHashSet<>(Arrays.asList(prerequisites));
    }

    public String getId()    { return id; }
    public String getName()  { return name; }
    public SpiderEvolution.MonsterRank getRank() { return rank; }
    @Override public int getMaxLevel() { return maxLevel; }

    public RaceStats getStats() {
        return SlimeStats.getStatsForEvolution(this);
    }

    public RaceSkillInstances getSkillInstances() {
        return SlimeSkillInstances.getDefault();
    }

    public int getSkillPointsPerLevel()  { return skillPointsPerLevel; }
    public int getEvolutionBonusPoints() { return evolutionBonusPoints; }

    public boolean canFly()       { return false; }
    public boolean canHoldItem()  { return false; }
    public boolean canWearArmor() { return false; }

    /**
     * Returns a fresh copy widened to Evolution, so callers can change it without touching the
     * constant's own set.
     */
    public Set<Evolution> getPrerequisites() {
        return new LinkedHashSet<>(prerequisites);
    }

    /**
     * For MASSIVE_SLIME this yields DEVIL_SLIME and LORD_SLIME in declaration order. For
     * LORD_SLIME it is empty, since no constant lists it.
     */
    public List<Evolution> getPossibleEvolutions() {
        return Arrays.stream(values())
                .filter(e -> e.prerequisites.contains(this))
                .collect(Collectors.toList());
    }

    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        return Arrays.stream(values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());
    }

    /**
     * Non-slime targets always fail. For the level rule, a current form capped at 20 fails at
     * level 19 and passes at 20.
     */
    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        if (!(target instanceof SlimeEvolution slimeTarget)) return false;
        // The current form and level are ignored here, so a level-1 SLIME holding the title
        // qualifies.
        if (slimeTarget == LORD_SLIME) {
            // Lord Slime requires the Demon Lord title.
            if (!evo.hasTitle("Demon Lord")) return false;
            return true;
        }
        Evolution current = evo.getCurrentEvolution();
        if (current == null) return false;
        if (evo.getLevel() < current.getMaxLevel()) return false;
        return true;
    }

    @Override public String getRaceId() { return "slime"; }

    public String getDescription() {
        // A switch expression over the enum must cover every constant, so adding a stage without a
        // description will not compile.
        return switch (this) {
            case SLIME -> "A simple slime with basic resistance skills. Can absorb physical damage and has natural HP recovery. A common slime found in Tensura's worlds.";
            case MASSIVE_SLIME -> "A massive slime that has grown larger and stronger. Its physical resistance and HP recovery have improved, and it begins to accumulate magic power.";
            case DEVIL_SLIME -> "A devil slime with significantly enhanced physical resistance and HP recovery. It can absorb magic power from the environment and has grown substantially.";
            case LORD_SLIME -> "A legendary slime that reigns as a great sage among slimes. With immense stats and powerful magic, it commands respect from all slime-kind.";
        };
    }

    public String getModelPrefix() {
        return "slime";
    }

    /**
     * Compares ids case-sensitively across all constants. A null or unknown id returns null
     * instead of throwing, so callers must check.
     */
    public static SlimeEvolution fromId(String id) {
        if (id == null) return null;
        for (SlimeEvolution e : values()) if (e.id.equals(id)) return e;
        return null;
    }
}
