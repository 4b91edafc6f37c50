/*
 * Declares the single penguin form, ELROE_PECKATOT, as an enum constant with rank D, a level cap
 * of 20, 35 skill points per level and 300 evolution bonus points, and no prerequisites. The
 * Evolution methods return those fields, while stats and skills are delegated to PenguinStats and
 * PenguinSkillInstances. Unlike MouseEvolution, it also overrides canHoldItem and canWearArmor to
 * return true. fromId turns a stored id string back into a constant. Every switch expression here
 * and in PenguinStats.getStatsForEvolution must gain a case for any new constant, or the code will
 * not compile.
 */
package com.aldeto.mod.core.evolution.penguin;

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

public enum PenguinEvolution implements Evolution {

    // Evolución base (D, 1 sola evolución)
    // ------------------------------------
    ELROE_PECKATOT    ("elroe_peckatot",    "Elroe Peckatot",    SpiderEvolution.MonsterRank.D, 20, 35, 300),

    /**
     * Ends the constant list; arguments after the sixth on a constant are its prerequisite forms.
     */
    ;

    // ------------------------------------

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    /**
     * Holds an immutable empty set with no prerequisites, or an insertion-ordered, duplicate-free
     * set otherwise.
     */
    private final Set<Evolution> prerequisites;

    PenguinEvolution(String id,
                    String name,
                    SpiderEvolution.MonsterRank rank,
                    int maxLevel,
                    int skillPointsPerLevel,
                    int evolutionBonusPoints,
                    PenguinEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPointsPerLevel;
        this.evolutionBonusPoints = evolutionBonusPoints;

        // An omitted varargs list arrives as an empty array; only an explicit null reaches the
        // null branch.
        if (prerequisites == null || prerequisites.length == 0) {
            this.prerequisites = Collections.emptySet();
        } else {
            // Order of the given prerequisites is kept; a repeated constant is stored once.
            this.prerequisites = new LinkedHashSet<>(Arrays.asList(prerequisites));
        }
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
    public boolean canFly() { return false; }

    /**
     * Returns true for this form; MouseEvolution does not override this method or canWearArmor.
     */
    @Override
    public boolean canHoldItem() { return true; }

    @Override
    public boolean canWearArmor() { return true; }

    @Override
    public Set<Evolution> getPrerequisites() {
        // Returns a new mutable copy, so callers cannot alter the stored set.
        return new LinkedHashSet<>(prerequisites);
    }

    /**
     * Lista de evoluciones posibles.
     * Esta raza no tiene ninguna, así que devuelve una lista vacía.
     */
    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // Returns an immutable empty list for any evo argument.
        return List.of();
    }

    @Override
    public String getRaceId() {
        return "penguin";
    }

    /**
     * Exact, case-sensitive match on id over all constants; null or an unmatched id returns null
     * instead of throwing.
     */
    public static PenguinEvolution fromId(String id) {
        if (id == null) return null;
        for (PenguinEvolution e : values()) {
            if (e.getId().equals(id)) return e;
        }
        return null;
    }

    // ------------------------------------
    // INTERFAZ ESPECÍFICA DE PENGUIN
    // ------------------------------------

    /**
     * Obtiene las estadísticas específicas de esta evolución
     */
    @Override
    public RaceStats getStats() {
        // Returns the single shared PenguinStats constant for this form.
        return PenguinStats.getStatsForEvolution(this);
    }

    /**
     * Obtiene los skill instances por defecto
     */
    @Override
    public RaceSkillInstances getSkillInstances() {
        // Creates a new anonymous RaceSkillInstances on each call, with no overrides.
        return PenguinSkillInstances.getDefault();
    }

    /**
     * Obtiene la descripción de esta evolución
     */
    @Override
    public String getDescription() {
        // The switch expression must cover every constant, so each new form needs a description
        // case here.
        return switch (this) {
            case ELROE_PECKATOT -> "A monster with a strange figure that has the body of a fused penguin and pelican and the arms of a monkey. Although it only has four Skills, it's a troublesome monster that can jump around at high speed in narrow passages, attacking from unexpected angles. Danger level D.";
        };
    }

    /**
     * Obtiene el prefijo de modelo de esta evolución
     */
    @Override
    public String getModelPrefix() {
        return switch (this) {
            case ELROE_PECKATOT -> "elroe_peckatot";
        };
    }

    /**
     * Verifica si esta evolución es su forma base (primera evolución de Penguin)
     */
    public boolean isBaseForm() {
        return this == ELROE_PECKATOT;
    }
}
