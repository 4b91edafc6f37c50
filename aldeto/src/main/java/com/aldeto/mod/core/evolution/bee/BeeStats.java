/*
 * Holds a form's nine base stats in final fields set once by the constructor. One shared instance
 * exists per bee form, chosen by an exhaustive switch over BeeEvolution, so callers all receive
 * the same object without copying.
 */
package com.aldeto.mod.core.evolution.bee;

import com.aldeto.mod.core.evolution.RaceStats;

public class BeeStats implements RaceStats {

    private final int baseHP;
    private final int baseMP;
    private final int baseSPYellow;
    private final int baseSPRed;
    private final int baseAttack;
    private final int baseDefense;
    private final int baseMagic;
    private final int baseResistance;
    private final int baseSpeed;

    public BeeStats(
            int baseHP,
            int baseMP,
            int baseSPYellow,
            int baseSPRed,
            int baseAttack,
            int baseDefense,
            int baseMagic,
            int baseResistance,
            int baseSpeed) {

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

    @Override public int getBaseHP() { return baseHP; }
    @Override public int getBaseMP() { return baseMP; }
    @Override public int getBaseSPYellow() { return baseSPYellow; }
    @Override public int getBaseSPRed() { return baseSPRed; }
    @Override public int getBaseAttack() { return baseAttack; }
    @Override public int getBaseDefense() { return baseDefense; }
    @Override public int getBaseMagic() { return baseMagic; }
    @Override public int getBaseResistance() { return baseResistance; }
    @Override public int getBaseSpeed() { return baseSpeed; }

    /**
     * Values are positional in the order hp, mp, spYellow, spRed, attack, defense, magic,
     * resistance, speed, so 125 is HP and 68 is speed.
     */
    public static final BeeStats FINJICOTE = new BeeStats(
            125, 55, 113, 108, 60, 38, 28, 31, 68
    );

    /**
     * Every stat here is higher than FINJICOTE's, for example HP 184 against 125 and speed 106
     * against 68.
     */
    public static final BeeStats HIGH_FINJICOTE = new BeeStats(
            184, 98, 180, 169, 98, 69, 58, 62, 106
    );

    /**
     * Returns the same shared instance on every call; a null argument throws NullPointerException
     * from the switch.
     */
    public static BeeStats getStatsForEvolution(BeeEvolution evolution) {
        return switch (evolution) {
            case FINJICOTE -> FINJICOTE;
            case HIGH_FINJICOTE -> HIGH_FINJICOTE;
        };
    }
}
