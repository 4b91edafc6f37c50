/*
 * Holds a fixed set of nine integer base stats for each slime evolution stage and returns them
 * through the RaceStats interface. Four shared constants cover the four SlimeEvolution stages, and
 * getStatsForEvolution maps a stage to its constant. The one-argument overload derives a
 * RandomSource from the evolution id and delegates to the two-argument form, which the mixin
 * plugin's patch of RaceStats.getStatsForEvolution calls for slime evolutions.
 */
package com.aldeto.mod.tensura.evolution.slime;

import com.aldeto.mod.core.evolution.RaceStats;

import net.minecraft.util.RandomSource;

/**
 * Stats for Slime evolutions.
 */
public class SlimeStats implements RaceStats {

    /**
     * The fields follow constructor order: HP, MP, yellow SP, red SP, attack, defense, magic,
     * resistance, speed.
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

    public SlimeStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
                      int baseAttack, int baseDefense, int baseMagic, int baseResistance,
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

    public int getBaseHP() { return baseHP; }
    public int getBaseMP() { return baseMP; }
    public int getBaseSPYellow() { return baseSPYellow; }
    public int getBaseSPRed() { return baseSPRed; }
    public int getBaseAttack() { return baseAttack; }
    public int getBaseDefense() { return baseDefense; }
    public int getBaseMagic() { return baseMagic; }
    public int getBaseResistance() { return baseResistance; }
    public int getBaseSpeed() { return baseSpeed; }

    // ========== SLIME EVOLUTION STATS ==========

    /** Slime - baseline */
    public static final SlimeStats SLIME_STATS = new SlimeStats(26, 20, 22, 22, 6, 6, 10, 10, 12);

    /**
     * The constants are positional, so MASSIVE_SLIME gets HP 58, MP 58, both SP 51, attack and
     * defense 16, magic and resistance 26 and speed 30.
     */
    public static final SlimeStats MASSIVE_SLIME_STATS = new SlimeStats(58, 58, 51, 51, 16, 16, 26, 26, 30);

    public static final SlimeStats DEVIL_SLIME_STATS = new SlimeStats(149, 181, 142, 142, 65, 65, 113, 113, 90);

    public static final SlimeStats LORD_SLIME_STATS = new SlimeStats(5500, 5800, 5500, 5500, 4000, 4200, 5200, 5100, 3800);

    /**
     * Gets stats for a slime evolution, using a random source seeded from the evolution id.
     */
    public static SlimeStats getStatsForEvolution(SlimeEvolution evolution) {
        // The seed is the hashCode of the id, so the same id always gives the same seed; a null
        // evolution throws here, before the overload's null check.
        return getStatsForEvolution(evolution, RandomSource.m_216335_(evolution.getId().hashCode()));
    }

    public static SlimeStats getStatsForEvolution(SlimeEvolution evolution, RandomSource rand) {
        // Null falls back to the baseline set, because switching on a null enum would throw.
        if (evolution == null) return SLIME_STATS;
        // This switch expression has no default, so a new SlimeEvolution constant without a case
        // here fails to compile.
        return switch (evolution) {
            case SLIME -> SLIME_STATS;
            case MASSIVE_SLIME -> MASSIVE_SLIME_STATS;
            case DEVIL_SLIME -> DEVIL_SLIME_STATS;
            case LORD_SLIME -> LORD_SLIME_STATS;
        };
    }
}
