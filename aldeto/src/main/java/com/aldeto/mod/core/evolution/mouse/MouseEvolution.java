/*
 * Declares the single mouse form, ELROE_GREYM, as an enum constant carrying its fixed data: id,
 * display name, rank, level cap, skill points per level, evolution bonus points and prerequisite
 * forms. The Evolution methods mostly return those fields, while stats and skills are delegated to
 * MouseStats and MouseSkillInstances. fromId maps a stored id string back to a constant. Adding a
 * constant means adding a case to every switch expression here and in
 * MouseStats.getStatsForEvolution, since a switch expression over an enum must cover every
 * constant or it will not compile.
 */
package com.aldeto.mod.core.evolution.mouse;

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

public enum MouseEvolution implements Evolution {

    // Evolución base (E, 1 sola evolución)
    // ------------------------------------
    ELROE_GREYM    ("elroe_greym",    "Elroe Greym",    SpiderEvolution.MonsterRank.E, 20, 25, 200),

    /**
     * This semicolon ends the constant list; new forms go above it, and any arguments after the
     * sixth are prerequisite constants of this same enum.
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
     * Holds an immutable empty set when there are no prerequisites, or an insertion-ordered set
     * otherwise; getPrerequisites only ever hands out copies of it.
     */
    private final Set<Evolution> prerequisites;

    MouseEvolution(String id,
                   String name,
                   SpiderEvolution.MonsterRank rank,
                   int maxLevel,
                   int skillPointsPerLevel,
                   int evolutionBonusPoints,
                   MouseEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPointsPerLevel;
        this.evolutionBonusPoints = evolutionBonusPoints;

        // With no trailing arguments the varargs array is empty rather than null; both cases share
        // Collections.emptySet().
        if (prerequisites == null || prerequisites.length == 0) {
            this.prerequisites = Collections.emptySet();
        } else {
            // LinkedHashSet keeps declaration order and drops repeats, so prerequisites (A, B, A)
            // are stored as {A, B}.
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

    @Override
    public Set<Evolution> getPrerequisites() {
        // Returns a fresh mutable copy each call, so callers can change it without affecting this
        // constant's set.
        return new LinkedHashSet<>(prerequisites);
    }

    /**
     * Lista de evoluciones posibles.
     * Esta raza no tiene ninguna, así que devuelve una lista vacía.
     */
    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // Returns an immutable empty list whatever evo is passed.
        return List.of();
    }

    @Override
    public String getRaceId() {
        return "mouse";
    }

    /**
     * Linear, case-sensitive scan of all constants: "elroe_greym" gives ELROE_GREYM, while
     * "Elroe_Greym", an unknown id or null gives null.
     */
    public static MouseEvolution fromId(String id) {
        if (id == null) return null;
        for (MouseEvolution e : values()) {
            if (e.getId().equals(id)) return e;
        }
        return null;
    }

    // ------------------------------------
    // INTERFAZ ESPECÍFICA DE MOUSE
    // ------------------------------------

    /**
     * Obtiene las estadísticas específicas de esta evolución
     */
    @Override
    public RaceStats getStats() {
        // MouseStats returns one shared instance per form, so every call yields the same object.
        return MouseStats.getStatsForEvolution(this);
    }

    /**
     * Obtiene los skill instances por defecto
     */
    @Override
    public RaceSkillInstances getSkillInstances() {
        // Each call creates a new anonymous RaceSkillInstances that adds nothing to the base
        // class.
        return MouseSkillInstances.getDefault();
    }

    /**
     * Obtiene la descripción de esta evolución
     */
    @Override
    public String getDescription() {
        // Exhaustive switch over this; a new constant without a case here fails to compile.
        return switch (this) {
            case ELROE_GREYM -> "Also known as \"mouse\". Although its fighting strength is low, its fertility is high, and it's easy to spring in large quantities. Danger level of E. A normal mouse, it's not very strong but thanks to its high fertility it can attack bigger monsters with an enormous number of them. They can be found in the Upper and Lower Stratum of the Great Elroe Labyrinth.";
        };
    }

    /**
     * Obtiene el prefijo de modelo de esta evolución
     */
    @Override
    public String getModelPrefix() {
        return switch (this) {
            case ELROE_GREYM -> "elroe_greym";
        };
    }

    /**
     * Verifica si esta evolución es su forma base (primera evolución de Mouse)
     */
    public boolean isBaseForm() {
        return this == ELROE_GREYM;
    }
}
