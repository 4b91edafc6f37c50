/*
 * Defines the goblin race's evolution tree as enum constants, each holding an id, display name,
 * rank, level cap, skill points per level, evolution bonus points and the set of forms it can
 * evolve from. Progression is worked out backwards from those prerequisite sets:
 * getPossibleEvolutions scans every constant for ones that list the current form, then filters
 * them through meetsEvolutionConditions using the level and titles reported by the SpiderEvolver
 * passed in. Stats, descriptions and model prefixes vary per constant. Flight, item and armor
 * abilities and the skill instance set are the same for every form.
 */
package com.aldeto.mod.core.evolution.goblin;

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

public enum GoblinEvolution implements Evolution {
    // Goblin Evolutions
    GOBLIN("goblin", "Goblin", SpiderEvolution.MonsterRank.E, 10, 35, 175),
    /**
     * Prerequisites can only name constants declared above, since Java rejects forward references
     * in enum constant arguments, so a new form must sit below every form it evolves from.
     */
    GOBLIN_FIGHTER("goblin_fighter", "Goblin Fighter", SpiderEvolution.MonsterRank.E, 10, 35, 175, GOBLIN),
    GOBLIN_RANGER("goblin_ranger", "Goblin Ranger", SpiderEvolution.MonsterRank.E, 10, 35, 175, GOBLIN),
    GOBLIN_SHAMAN("goblin_shaman", "Goblin Shaman", SpiderEvolution.MonsterRank.E, 10, 35, 175, GOBLIN),
    /**
     * HOBGOBLIN lists all three class forms, so any of them can reach it, but plain GOBLIN cannot
     * go straight to it.
     */
    HOBGOBLIN("hobgoblin", "Hobgoblin", SpiderEvolution.MonsterRank.D, 20, 40, 200, GOBLIN_FIGHTER, GOBLIN_RANGER, GOBLIN_SHAMAN),
    HIGH_GOBLIN("high_goblin", "High Goblin", SpiderEvolution.MonsterRank.C, 30, 45, 300, HOBGOBLIN),
    OGRE("ogre", "Ogre", SpiderEvolution.MonsterRank.C, 30, 45, 300, HOBGOBLIN),
    OGRE_SHAMAN("ogre_shaman", "Ogre Shaman", SpiderEvolution.MonsterRank.C, 30, 40, 350, OGRE),
    HIGH_OGRE("high_ogre", "High Ogre", SpiderEvolution.MonsterRank.B, 35, 45, 400, OGRE_SHAMAN),
    OGRE_GENERAL("ogre_general", "Ogre General", SpiderEvolution.MonsterRank.B, 40, 45, 500, HIGH_OGRE),
    OGRE_KING("ogre_king", "Ogre King", SpiderEvolution.MonsterRank.B, 99999, 50, 1000, OGRE_GENERAL),
    /**
     * ONI accepts either OGRE_KING or OGRE_GENERAL, so an Ogre General with a required title can
     * skip the king form.
     */
    ONI("oni", "Oni", SpiderEvolution.MonsterRank.S, 99999, 50, 2000, OGRE_KING, OGRE_GENERAL);
    

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    /**
     * Built once in the constructor as an insertion-ordered set; getPossibleEvolutions reads it
     * directly with contains, while outside callers only receive copies.
     */
    private final Set<Evolution> prerequisites;

    // Constructor for evolution with optional prerequisites
    GoblinEvolution(String id, String name, SpiderEvolution.MonsterRank rank, int maxLevel, 
                   int skillPointsPerLevel, int evolutionBonusPoints, GoblinEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPointsPerLevel;
        this.evolutionBonusPoints = evolutionBonusPoints;
        // An empty varargs array, as for GOBLIN, yields the immutable empty set rather than a
        // LinkedHashSet; a repeated prerequisite collapses to one entry.
        this.prerequisites = prerequisites != null && prerequisites.length > 0 ? 
                           new LinkedHashSet<>(Arrays.asList(prerequisites)) : 
                           Collections.emptySet();
    }

    // Interface method implementations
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
    public boolean canFly() { return false; } // Goblins cannot fly

    @Override
    public boolean canHoldItem() { return true; } // Goblins can hold items

    @Override
    public boolean canWearArmor() { return true; } // Goblins can wear armor

    @Override
    public boolean isClass() { return isGoblinClass(); }

    @Override
    public Set<Evolution> getPrerequisites() {
        // Returns a fresh mutable copy so callers cannot alter the enum's shared set, and can
        // modify the result even when the stored set is the immutable empty one.
        return new LinkedHashSet<>(prerequisites);
    }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // values() runs in declaration order, so results follow the enum order: for HOBGOBLIN it
        // yields HIGH_GOBLIN then OGRE if both pass. For HIGH_GOBLIN or ONI, which no constant
        // lists as a prerequisite, the result is always empty.
        return Arrays.stream(GoblinEvolution.values())
            .filter(e -> e.prerequisites.contains(this))
            .filter(e -> meetsEvolutionConditions(e, evo))
            .collect(Collectors.toList());
    }

    /**
     * The level requirement is measured against the current form's maxLevel, not the target's.
     * Example: a HOBGOBLIN (cap 20) at level 20 qualifies for both HIGH_GOBLIN and OGRE, even
     * though their caps are 30.
     */
    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        // Check if target is a GoblinEvolution
        if (!(target instanceof GoblinEvolution)) {
            return false;
        }

        GoblinEvolution goblinTarget = (GoblinEvolution) target;
        
        // Special conditions for certain evolutions
        if (goblinTarget == ONI) {
            // Oni requires level 40 and title "Ruler of Wrath" or "Ruler of E44OR"
            return evo.getLevel() >= 40 && 
                   (evo.hasTitle("Ruler of Wrath") || evo.hasTitle("Ruler of E44OR"));
        }
        
        // For other evolutions, check if level is at max
        return evo.getLevel() >= this.getMaxLevel();
    }

    @Override
    public String getRaceId() {
        return "goblin";
    }

    /**
     * Case-sensitive linear search over the id strings; it returns null for a null or unmatched
     * id, so callers must handle that case.
     */
    public static GoblinEvolution fromId(String id) {
        if (id == null) return null;
        for (GoblinEvolution evolution : values()) {
            if (evolution.getId().equals(id)) {
                return evolution;
            }
        }
        return null;
    }

    @Override
    public RaceStats getStats() {
        return GoblinStats.getStatsForEvolution(this);
    }

    @Override
    public RaceSkillInstances getSkillInstances() {
        // Every form gets the same default skill instances; only getStats differs per constant.
        return GoblinSkillInstances.getDefault();
    }

    @Override
    public String getDescription() {
        // A switch expression over an enum must be exhaustive, so adding a constant without a case
        // here, or in getModelPrefix, fails to compile.
        return switch (this) {
            case GOBLIN -> "Goblins are a race of weak, sentient, humanoid monsters with a short lifespan.";
            case GOBLIN_FIGHTER -> "Goblins are a race of weak, sentient, humanoid monsters with a short lifespan. This one has trained in close combat.";
            case GOBLIN_RANGER -> "Goblins are a race of weak, sentient, humanoid monsters with a short lifespan. This one has developed high quickness and dexterous fingers.";
            case GOBLIN_SHAMAN -> "Goblins are a race of weak, sentient, humanoid monsters with a short lifespan. This one has awakened magical abilities.";
            case HOBGOBLIN -> "Hobgoblins are larger, stronger goblins that have evolved from specialized class forms. They retain the abilities of their class while gaining increased power.";
            case HIGH_GOBLIN -> "High Goblins are powerful goblins that have transcended their class limitations. They grow faster than Hobgoblins and favor their original class's strengths while maintaining balanced development.";
            case OGRE -> "Ogres are humanoid monsters, evolved forms of Goblins. They have varied intelligence, around as smart as a human three year old. They move in groups and rarely leave their territories.";
            case OGRE_SHAMAN -> "Ogre Shamans are magical Ogres that have inherited their Shaman lineage's arcane power. They possess stronger magical abilities than normal Ogres.";
            case HIGH_OGRE -> "High Ogres are improved Ogres with greater strength and power. They lead bands of ordinary Ogres and command greater respect.";
            case OGRE_GENERAL -> "Ogre Generals are powerful commanders among the Ogre race. They lead entire armies and possess immense physical power.";
            case OGRE_KING -> "The Ogre King rules over all Ogres with unparalleled strength and authority. As the supreme ruler, it commands legions and dominates all who challenge it.";
            case ONI -> "Oni are S-rank demons born from the apex of Ogre evolution. With human-like intelligence and immense magical power, they are terrifying beings that few can oppose.";
        };
    }

    @Override
    public String getModelPrefix() {
        return switch (this) {
            // The base goblin and its three class forms share one model prefix, while each later
            // form maps to its own id string.
            case GOBLIN, GOBLIN_FIGHTER, GOBLIN_RANGER, GOBLIN_SHAMAN -> "goblin";
            case HOBGOBLIN -> "hobgoblin";
            case HIGH_GOBLIN -> "high_goblin";
            case OGRE -> "ogre";
            case OGRE_SHAMAN -> "ogre_shaman";
            case HIGH_OGRE -> "high_ogre";
            case OGRE_GENERAL -> "ogre_general";
            case OGRE_KING -> "ogre_king";
            case ONI -> "oni";
        };
    }

    // Class-based evolution methods
    public boolean isGoblinClass() {
        // Also backs isClass, so only these three forms report as class forms; GOBLIN itself is
        // identified by isBaseGoblin instead.
        return this == GOBLIN_FIGHTER || this == GOBLIN_RANGER || this == GOBLIN_SHAMAN;
    }

    public boolean isBaseGoblin() {
        return this == GOBLIN;
    }
}
