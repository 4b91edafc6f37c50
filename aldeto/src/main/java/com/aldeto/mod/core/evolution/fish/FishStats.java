/*
 * Holds an immutable set of nine base stats for a fish form and exposes one shared instance per
 * form through getStatsForEvolution.
 */
package com.aldeto.mod.core.evolution.fish;

import com.aldeto.mod.core.evolution.RaceStats;

public class FishStats implements RaceStats {
    private final int baseHP;
    private final int baseMP;
    private final int baseSPYellow;
    private final int baseSPRed;
    private final int baseAttack;
    private final int baseDefense;
    private final int baseMagic;
    private final int baseResistance;
    private final int baseSpeed;

    public FishStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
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
     * Single shared instance whose arguments follow the constructor order: HP, MP, yellow SP, red
     * SP, attack, defense, magic, resistance, speed.
     */
    public static final FishStats ELROE_DAZNATCH =
            new FishStats(750, 300, 711, 704, 693, 668, 277, 271, 633);

    public static FishStats getStatsForEvolution(FishEvolution evolution) {
        // Unlike the skill lookups, a null evolution here throws NullPointerException from the
        // switch.
        return switch (evolution) {
            case ELROE_DAZNATCH -> ELROE_DAZNATCH;
            default -> throw new IncompatibleClassChangeError();
        };
    }
}
