/*
 * Holds the nine base stat values for a human form and creates them from a RandomSource. The stats
 * for a form come from a source seeded by the hash of that form's id, so equal ids give equal
 * seeds. Every path, including a null form, produces its values through generateRandomStats.
 */
package com.aldeto.mod.core.evolution.human;

import com.aldeto.mod.core.evolution.RaceStats;

import net.minecraft.util.RandomSource;

public class HumanStats implements RaceStats {
    /**
     * The fields are final and set only in the constructor, so an instance never changes after it
     * is built.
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

    public HumanStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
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

    @Override public int getBaseHP() { return baseHP; }
    @Override public int getBaseMP() { return baseMP; }
    @Override public int getBaseSPYellow() { return baseSPYellow; }
    @Override public int getBaseSPRed() { return baseSPRed; }
    @Override public int getBaseAttack() { return baseAttack; }
    @Override public int getBaseDefense() { return baseDefense; }
    @Override public int getBaseMagic() { return baseMagic; }
    @Override public int getBaseResistance() { return baseResistance; }
    @Override public int getBaseSpeed() { return baseSpeed; }

    public static HumanStats generateRandomStats(RandomSource rand) {
        return new HumanStats(
                rand.m_188503_(26) + 15,
                rand.m_188503_(26) + 15,
                rand.m_188503_(26) + 15,
                rand.m_188503_(26) + 15,
                rand.m_188503_(26) + 15,
                rand.m_188503_(26) + 15,
                rand.m_188503_(26) + 15,
                rand.m_188503_(26) + 15,
                rand.m_188503_(26) + 15
        );
    }

    public static HumanStats getStatsForEvolution(HumanEvolution evolution) {
        // The seed depends only on the id string, so it is the same for a given form on every
        // call.
        long seed = evolution != null ? evolution.getId().hashCode() : 0;
        RandomSource rand = RandomSource.m_216335_(seed);
        return getStatsForEvolution(evolution, rand);
    }

    public static HumanStats getStatsForEvolution(HumanEvolution evolution, RandomSource rand) {
        // The null branch and the general path both call generateRandomStats, so the stats depend
        // only on rand.
        if (evolution == null) {
            return generateRandomStats(rand);
        }

        // All forms are random
        return generateRandomStats(rand);
    }
}
