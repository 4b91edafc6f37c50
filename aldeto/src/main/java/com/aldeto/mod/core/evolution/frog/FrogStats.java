/*
 * Holds fixed base stats for the two frog forms as shared instances with final fields and no
 * random variance. getStatsForEvolution picks the constant for a form and returns the same object
 * on every call.
 */
package com.aldeto.mod.core.evolution.frog;

import com.aldeto.mod.core.evolution.RaceStats;

public class FrogStats implements RaceStats {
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
     * The parameter order is HP, MP, yellow SP, red SP, attack, defense, magic, resistance, speed,
     * matching the positional arguments in the constants below.
     */
    public FrogStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
                     int baseAttack, int baseDefense, int baseMagic, int baseResistance, int baseSpeed) {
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
    public int getBaseHP() { return baseHP; }
    @Override
    public int getBaseMP() { return baseMP; }
    @Override
    public int getBaseSPYellow() { return baseSPYellow; }
    @Override
    public int getBaseSPRed() { return baseSPRed; }
    @Override
    public int getBaseAttack() { return baseAttack; }
    @Override
    public int getBaseDefense() { return baseDefense; }
    @Override
    public int getBaseMagic() { return baseMagic; }
    @Override
    public int getBaseResistance() { return baseResistance; }
    @Override
    public int getBaseSpeed() { return baseSpeed; }

    /**
     * ELROE_GEAFROG raises every stat of ELROE_FROG; for example, attack goes from 35 to 64.
     */
    public static final FrogStats ELROE_FROG = new FrogStats(65, 45, 55, 55, 35, 35, 28, 28, 30);
    public static final FrogStats ELROE_GEAFROG = new FrogStats(80, 70, 65, 65, 64, 55, 42, 42, 40);

    public static FrogStats getStatsForEvolution(FrogEvolution evolution) {
        // A null evolution throws NullPointerException, and a new FrogEvolution constant will not
        // compile until it gets a case here.
        return switch (evolution) {
            case ELROE_FROG -> ELROE_FROG;
            case ELROE_GEAFROG -> ELROE_GEAFROG;
        };
    }
}
