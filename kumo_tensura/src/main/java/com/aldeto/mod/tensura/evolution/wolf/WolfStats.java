/*
 * Holds the nine base stat values of a wolf form as an immutable value object and maps each form
 * to its stat block. WolfEvolution.getStats and MixinEvolutionRegistry both read it through
 * getStatsForEvolution.
 */
package com.aldeto.mod.tensura.evolution.wolf;

import com.aldeto.mod.core.evolution.RaceStats;

public class WolfStats implements RaceStats {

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
     * Argument order matters: HP, MP, yellow SP, red SP, attack, defense, magic, resistance,
     * speed. Swapping two ints still compiles without any error.
     */
    public WolfStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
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

    public int getBaseHP() { return baseHP; }
    public int getBaseMP() { return baseMP; }
    public int getBaseSPYellow() { return baseSPYellow; }
    public int getBaseSPRed() { return baseSPRed; }
    public int getBaseAttack() { return baseAttack; }
    public int getBaseDefense() { return baseDefense; }
    public int getBaseMagic() { return baseMagic; }
    public int getBaseResistance() { return baseResistance; }
    public int getBaseSpeed() { return baseSpeed; }

    /**
     * One shared instance serves all callers. Every field is final, so none of them can change it.
     */
    public static final WolfStats DIREWOLF_STATS = new WolfStats(150,140,140,140,75,60,90,90,100);

    /**
     * Every input, null included, gets the same DIREWOLF_STATS instance, so stats do not vary by
     * form and involve no randomness.
     */
    public static WolfStats getStatsForEvolution(WolfEvolution evolution) {
        if (evolution == null) return DIREWOLF_STATS;
        return DIREWOLF_STATS;
    }
}
