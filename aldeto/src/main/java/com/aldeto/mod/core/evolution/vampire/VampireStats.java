/*
 * Supplies vampire base stats as an immutable holder of nine values, read through the RaceStats
 * getters, plus factories that roll those values. getStatsForEvolution picks a seed from the
 * evolution id, builds a RandomSource from it and passes it to generateRandomStats. That method
 * adds a random offset to fixed floors, and magic and resistance start ten points higher than the
 * rest.
 */
package com.aldeto.mod.core.evolution.vampire;

import com.aldeto.mod.core.evolution.RaceStats;

import net.minecraft.util.RandomSource;

public class VampireStats implements RaceStats {

    // Vampire adalah ras dengan Magic dan Resistance tinggi; stat lainnya sedang.

    private final int baseHP;
    private final int baseMP;
    private final int baseSPYellow;
    private final int baseSPRed;
    private final int baseAttack;
    private final int baseDefense;
    private final int baseMagic;
    private final int baseResistance;
    private final int baseSpeed;

    public VampireStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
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

    public static VampireStats generateRandomStats(RandomSource rand) {
        // Without a random source a fixed set is returned: 70 for HP, MP and both SP pools, 65 for
        // attack, defense and speed, and 80 for magic and resistance.
        if (rand == null) {
            return new VampireStats(70, 70, 70, 70, 65, 65, 80, 80, 65);
        }
        return new VampireStats(
                60 + rand.m_188503_(21), // HP 60-80
                60 + rand.m_188503_(21), // MP 60-80
                60 + rand.m_188503_(21), // SP Yellow
                60 + rand.m_188503_(21), // SP Red
                60 + rand.m_188503_(21), // Attack 60-80
                60 + rand.m_188503_(21), // Defense 60-80
                70 + rand.m_188503_(21), // Magic 70-90 (kelebihan)
                70 + rand.m_188503_(21), // Resistance
                60 + rand.m_188503_(21)  // Speed 60-80
        );
    }

    public static VampireStats getStatsForEvolution(VampireEvolution evolution) {
        // A null evolution falls back to seed 0. Otherwise the seed is the id's String.hashCode,
        // which depends only on the id text, so every call for the same stage uses the same seed.
        long seed = evolution != null ? evolution.getId().hashCode() : 0L;
        RandomSource rand = RandomSource.m_216335_(seed);
        return getStatsForEvolution(evolution, rand);
    }

    public static VampireStats getStatsForEvolution(VampireEvolution evolution, RandomSource rand) {
        // Both branches pass the given source straight to generateRandomStats, so the result
        // depends only on rand; a null rand gives the fixed fallback set.
        if (evolution == null) {
            return generateRandomStats(rand);
        }
        return generateRandomStats(rand);
    }
}
