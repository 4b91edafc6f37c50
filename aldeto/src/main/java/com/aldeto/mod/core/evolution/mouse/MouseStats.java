/*
 * Immutable holder of nine base stat values implementing RaceStats, plus one shared constant per
 * mouse form and a lookup from MouseEvolution to that constant. MouseEvolution.getStats calls
 * getStatsForEvolution, which returns the matching constant. Because the instance is never changed
 * after construction, the same object can be returned to every caller.
 */
package com.aldeto.mod.core.evolution.mouse;

import com.aldeto.mod.core.evolution.RaceStats;

/**
 * Estadísticas base de cada forma de Mouse
 */
public class MouseStats implements RaceStats {

    /**
     * All nine fields are final and set only in the constructor, so an instance never changes.
     */
    private final int baseHP;
    private final int baseMP;
    private final int baseSPYellow;
    private final int baseSPRed;
    private final int baseAttack;
    private final int baseDefense;
    private final int baseMagic;
    private final int baseResistance;
    private final int baseSpeed;

    /**
     * The nine ints are positional: HP, MP, yellow SP, red SP, attack, defense, magic, resistance,
     * speed; for example ELROE_GREYM's (45, 12, 52, 50, 27, 23, 9, 11, 31) gives HP 45 and speed
     * 31. A swapped pair still compiles.
     */
    public MouseStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
                     int baseAttack, int baseDefense, int baseMagic,
                     int baseResistance, int baseSpeed) {
        this.baseHP = baseHP;
        this.baseMP = baseMP;
        this.baseSPYellow = baseSPYellow;
        this.baseSPRed = baseSPRed;
        this.baseAttack = baseAttack;
        this.baseDefense = baseDefense;
        this.baseMagic = baseMagic;
        this.baseResistance = baseResistance;
        this.baseSpeed = baseSpeed;
    }

    @Override
    public int getBaseHP() {
        return baseHP;
    }

    @Override
    public int getBaseMP() {
        return baseMP;
    }

    @Override
    public int getBaseSPYellow() {
        return baseSPYellow;
    }

    @Override
    public int getBaseSPRed() {
        return baseSPRed;
    }

    @Override
    public int getBaseAttack() {
        return baseAttack;
    }

    @Override
    public int getBaseDefense() {
        return baseDefense;
    }

    @Override
    public int getBaseMagic() {
        return baseMagic;
    }

    @Override
    public int getBaseResistance() {
        return baseResistance;
    }

    @Override
    public int getBaseSpeed() {
        return baseSpeed;
    }

    // ============================================
    // ESTADÍSTICAS DE CADA EVOLUCIÓN DE MOUSE
    // ============================================

    // ELROE GREYM (E - 1 evolución de 20 niveles)
    public static final MouseStats ELROE_GREYM = new MouseStats(
            45, 12, 52, 50, 27, 23, 9, 11, 31
    );

    /**
     * Obtiene las estadísticas para una evolución concreta
     */
    public static MouseStats getStatsForEvolution(MouseEvolution evolution) {
        // Returns the same shared constant on every call; the switch must list every
        // MouseEvolution constant or it will not compile.
        return switch (evolution) {
            case ELROE_GREYM -> ELROE_GREYM;
        };
    }
}
