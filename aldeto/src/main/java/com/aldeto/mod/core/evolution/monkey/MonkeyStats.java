/*
 * Immutable holder of the nine base stats for a monkey form, served through the RaceStats
 * interface. One shared instance exists per form, and getStatsForEvolution picks it by switching
 * over MonkeyEvolution. All fields are final and set only in the constructor, so a shared instance
 * cannot change after creation.
 */
package com.aldeto.mod.core.evolution.monkey;

import com.aldeto.mod.core.evolution.RaceStats;

public class MonkeyStats implements RaceStats {
    private final int baseHP;
    private final int baseMP;
    private final int baseSPYellow;
    private final int baseSPRed;
    private final int baseAttack;
    private final int baseDefense;
    private final int baseMagic;
    private final int baseResistance;
    private final int baseSpeed;

    public MonkeyStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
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

    // 实现 RaceStats 接口的抽象方法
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
     * Arguments run in constructor order: HP 140, MP 30, yellow SP 100, red SP 90, attack 100,
     * defense 85, magic 25, resistance 30, speed 100.
     */
    public static final MonkeyStats ANOGRATCH = new MonkeyStats(140, 30, 100, 90, 100, 85, 25, 30, 100);

    /**
     * Returns the shared constant rather than a new object. The switch has no default, so a new
     * MonkeyEvolution constant without a case here stops compilation.
     */
    public static MonkeyStats getStatsForEvolution(MonkeyEvolution evolution) {
        return switch (evolution) {
            case ANOGRATCH -> ANOGRATCH;
        };
    }
}
