package com.aldeto.mod.core.evolution.earthdragon;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.RaceStats;
import com.aldeto.mod.core.evolution.SpiderEvolver;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.skill.SkillInstance;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * EarthDragonEvolution — enum of all Elroe/Earth Dragon evolution stages.
 */
public enum EarthDragonEvolution implements Evolution {

    // ── Base forms ─────────────────────────────────────────────────────────────
    // ELROE_KOLIFT → ELROE_KOBALT → ELROE_KOVASH → ELROE_KORAITH → EARTH_DRAGON_ARABA

    // Rank E | MaxLv20 | SP/Lv35 | Bonus175
    ELROE_KOLIFT("elroe_kolift", "Elroe Kolift", SpiderEvolution.MonsterRank.E,
            20, 35, 175, false),

    // Rank C | MaxLv20 | SP/Lv30 | Bonus300
    ELROE_KOBALT("elroe_kobalt", "Elroe Kobalt", SpiderEvolution.MonsterRank.C,
            20, 30, 300, false, ELROE_KOLIFT),

    // Rank B | MaxLv30 | SP/Lv35 | Bonus400
    ELROE_KOVASH("elroe_kovash", "Elroe Kovash", SpiderEvolution.MonsterRank.B,
            30, 35, 400, false, ELROE_KOBALT),

    // Rank A | MaxLv40 | SP/Lv40 | Bonus600
    ELROE_KORAITH("elroe_koraith", "Elroe Koraith", SpiderEvolution.MonsterRank.A,
            40, 40, 600, false, ELROE_KOVASH),

    // ── Earth Dragon Araba ─────────────────────────────────────────────────────
    // Rank S | MaxLv99999 | SP/Lv50 | Bonus1000
    EARTH_DRAGON_ARABA("earth_dragon_araba", "Earth Dragon",
            SpiderEvolution.MonsterRank.S,
            99999, 50, 1000, false,
            ELROE_KORAITH);

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    private final Set<Evolution> prerequisites;
    private final boolean canFly;

    /**
     * Each stage passes its predecessor as a prerequisite. Java rejects forward references to enum
     * constants in these arguments, so a stage must be declared after the one it evolves from.
     */
    EarthDragonEvolution(String id, String name, SpiderEvolution.MonsterRank rank,
                         int maxLevel, int skillPoints, int evoBonus,
                         boolean canFly, EarthDragonEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        // EARTH_DRAGON_ARABA uses 99999 here. No stage lists it as a prerequisite, so this level
        // never gates a further evolution.
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPoints;
        this.evolutionBonusPoints = evoBonus;
        this.canFly = canFly;
        // No prerequisites give the shared immutable empty set. Otherwise the LinkedHashSet keeps
        // order and drops duplicates.
        this.prerequisites = (prerequisites == null || prerequisites.length == 0)
                ? Collections.emptySet()
                : new LinkedHashSet<>(Arrays.asList(prerequisites));
    }

    @Override public String getId()   { return id;   }
    @Override public String getName() { return name; }
    @Override public SpiderEvolution.MonsterRank getRank() { return rank; }
    @Override public int getMaxLevel() { return maxLevel; }
    @Override public int getSkillPointsPerLevel() { return skillPointsPerLevel; }
    @Override public int getEvolutionBonusPoints() { return evolutionBonusPoints; }
    @Override public boolean canFly() { return canFly; }
    /**
     * Returns a copy so the stored set cannot be changed through the result.
     */
    @Override public Set<Evolution> getPrerequisites() { return new LinkedHashSet<>(prerequisites); }

    /**
     * Returns the evolutions that list this one as a prerequisite and whose
     * conditions are met.
     */
    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // Successors are found by reverse lookup. From ELROE_KOVASH only ELROE_KORAITH lists it, so
        // there is at most one result. Nothing lists EARTH_DRAGON_ARABA, so from it the list is
        // always empty.
        return Arrays.stream(EarthDragonEvolution.values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());
    }

    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        // Other races are rejected. The current stage's max level must then be reached, e.g. level
        // 40 as ELROE_KORAITH before EARTH_DRAGON_ARABA is offered.
        if (!(target instanceof EarthDragonEvolution)) return false;

        // Basic level check
        if (evo.getLevel() < this.getMaxLevel()) return false;

        // Earth Dragon Araba requires the earth_wyrm skill at level 10 or higher
        if (target == EARTH_DRAGON_ARABA && evo instanceof PlayerSpiderData psp) {
            // The skill check runs only when evo is a PlayerSpiderData. Any other SpiderEvolver
            // reaching Araba passes on the level check alone. A missing earth_wyrm skill counts as
            // failing.
            SkillInstance inst = psp.getSkillInstance("earth_wyrm");
            return inst != null && inst.getLevel() >= 10;
        }

        return true;
    }

    @Override
    public String getRaceId() {
        return "earth_dragon";
    }

    /**
     * Retrieves an instance from the ID.
     */
    public static EarthDragonEvolution fromId(String id) {
        // A null id returns null early, and unknown ids also return null.
        if (id == null) return null;
        for (EarthDragonEvolution evolution : values()) {
            if (evolution.getId().equals(id)) {
                return evolution;
            }
        }
        return null;
    }

    // ── Evolution interface implementation ─────────────────────────────────

    /**
     * Returns the base stats for this evolution.
     */
    @Override
    public RaceStats getStats() {
        return EarthDragonStats.getStatsForEvolution(this);
    }

    /**
     * Returns the skill instances for this evolution.
     */
    @Override
    public RaceSkillInstances getSkillInstances() {
        return EarthDragonSkillInstances.getDefault();
    }

    /**
     * Returns a description of this evolution.
     */
    @Override
    public String getDescription() {
        // Exhaustive switch expression, as in getModelPrefix. A new stage must add a case to each
        // or compilation fails.
        return switch (this) {
            case ELROE_KOLIFT -> "Small earth wyrms with a chameleon-like appearance. " +
                    "Black, wingless, and modest in size. The humble beginnings " +
                    "of the earth dragon lineage.";
            case ELROE_KOBALT -> "An evolved form of earth wyrm. " +
                    "Strong scales begin to develop across its body, providing improved defense. " +
                    "The first true dragon in the lineage.";
            case ELROE_KOVASH -> "A more developed earth dragon. " +
                    "Its scales have hardened into a shell-like armor, providing exceptional protection. " +
                    "The second evolution of the earth dragon.";
            case ELROE_KORAITH -> "A large earth dragon on the verge of maturity. " +
                    "Its layered scales have grown into imperial plating, and it begins to strike with the earth itself. " +
                    "The last step before becoming a true earth dragon.";
            case EARTH_DRAGON_ARABA -> "A type of earth dragon. " +
                    "It has especially comprehensive abilities even for its species " +
                    "and can utilize excellent battle strategies that outmaneuver other earth dragons at the same level. " +
                    "Its intelligence is exceptionally high as well, clearly distinguishing it from other monsters. " +
                    "An all-rounder with high physical and magic attack power, " +
                    "able to use both at the same time in battle." +
                    " Danger level S.";
        };
    }

    /**
     * Returns the model prefix of this evolution.
     */
    @Override
    public String getModelPrefix() {
        return switch (this) {
            case ELROE_KOLIFT -> "elroe_kolift";
            case ELROE_KOBALT -> "elroe_kobalt";
            case ELROE_KOVASH -> "elroe_kovash";
            case ELROE_KORAITH -> "elroe_koraith";
            case EARTH_DRAGON_ARABA -> "earth_dragon_araba";
        };
    }

    /**
     * Returns whether this is a base evolution.
     */
    public boolean isBaseForm() {
        // ELROE_KOLIFT is the only stage declared without prerequisites.
        return this == ELROE_KOLIFT;
    }
}
