/*
 * Holds the nine base stats of an earth dragon form and builds them per evolution. Each of the
 * five forms has a generator with fixed base values. Given a RandomSource, a generator shifts
 * every stat by up to a small percentage; given null, it returns the base values unchanged. The
 * one-argument lookup builds its own source from the evolution id, while the two-argument lookup
 * uses the caller's source. The percentage is 5 for ELROE_KOLIFT, 3 for ELROE_KOBALT and 2 for the
 * later forms.
 */
package com.aldeto.mod.core.evolution.earthdragon;

import com.aldeto.mod.core.evolution.RaceStats;

import net.minecraft.util.RandomSource;

public class EarthDragonStats implements RaceStats {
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
     * The order is HP, MP, yellow SP, red SP, attack, defense, magic, resistance, speed. The
     * generators pass values by position, so swapping two parameters would silently swap those
     * stats.
     */
    public EarthDragonStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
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

    public static EarthDragonStats getStatsForEvolution(EarthDragonEvolution evolution) {
        // A null evolution gets the ELROE_KOLIFT base values with no variance, because null is
        // passed on as the RandomSource.
        if (evolution == null) {
            return generateElroeKoliftStats(null);
        }
        // The seed depends only on the hashCode of the id string, widened from int to long, so
        // every call for the same evolution passes the same seed to m_216335_.
        long seed = evolution.getId().hashCode();
        net.minecraft.util.RandomSource rand = net.minecraft.util.RandomSource.m_216335_(seed);
        return getStatsForEvolution(evolution, rand);
    }

    public static EarthDragonStats getStatsForEvolution(EarthDragonEvolution evolution, RandomSource rand) {
        // Null still falls back to ELROE_KOLIFT, but here variance is applied when rand is given.
        // The exhaustive switch means a new enum constant fails to compile until it gets a case.
        if (evolution == null) return generateElroeKoliftStats(rand);
        return switch (evolution) {
            case ELROE_KOLIFT -> generateElroeKoliftStats(rand);
            case ELROE_KOBALT -> generateElroeKobaltStats(rand);
            case ELROE_KOVASH -> generateElroeKovashStats(rand);
            case ELROE_KORAITH -> generateElroeKoraithStats(rand);
            case EARTH_DRAGON_ARABA -> generateEarthDragonArabaStats(rand);
        };
    }

    public static EarthDragonStats generateElroeKoliftStats(net.minecraft.util.RandomSource rand) {
        if (rand == null) return new EarthDragonStats(110, 90, 125, 125, 72, 110, 62, 95, 102);
        // Java evaluates arguments left to right, so HP draws first and speed last, and with a
        // shared source each value depends on this argument order.
        return new EarthDragonStats(
                variance(rand, 110, 5), variance(rand, 90, 5), variance(rand, 125, 5), variance(rand, 125, 5),
                variance(rand, 72, 5), variance(rand, 110, 5), variance(rand, 62, 5), variance(rand, 95, 5), variance(rand, 102, 5)
        );
    }

    public static EarthDragonStats generateElroeKobaltStats(net.minecraft.util.RandomSource rand) {
        if (rand == null) return new EarthDragonStats(265, 265, 265, 265, 267, 270, 260, 262, 259);
        return new EarthDragonStats(
                variance(rand, 265, 3), variance(rand, 265, 3), variance(rand, 265, 3), variance(rand, 265, 3),
                variance(rand, 267, 3), variance(rand, 270, 3), variance(rand, 260, 3), variance(rand, 262, 3), variance(rand, 259, 3)
        );
    }

    public static EarthDragonStats generateElroeKovashStats(RandomSource rand) {
        if (rand == null) return new EarthDragonStats(721, 721, 721, 721, 725, 733, 704, 709, 708);
        return new EarthDragonStats(
                variance(rand, 721, 2), variance(rand, 721, 2), variance(rand, 721, 2), variance(rand, 721, 2),
                variance(rand, 725, 2), variance(rand, 733, 2), variance(rand, 704, 2), variance(rand, 709, 2), variance(rand, 708, 2)
        );
    }

    public static EarthDragonStats generateElroeKoraithStats(RandomSource rand) {
        if (rand == null) return new EarthDragonStats(1480, 1420, 1450, 1450, 1462, 1475, 1398, 1410, 1440);
        return new EarthDragonStats(
                variance(rand, 1480, 2), variance(rand, 1420, 2), variance(rand, 1450, 2), variance(rand, 1450, 2),
                variance(rand, 1462, 2), variance(rand, 1475, 2), variance(rand, 1398, 2), variance(rand, 1410, 2), variance(rand, 1440, 2)
        );
    }

    public static EarthDragonStats generateEarthDragonArabaStats(net.minecraft.util.RandomSource rand) {
        if (rand == null) return new EarthDragonStats(3067, 2902, 2943, 2945, 2956, 2955, 2877, 2901, 2954);
        return new EarthDragonStats(
                variance(rand, 3067, 2), variance(rand, 2902, 2), variance(rand, 2943, 2), variance(rand, 2945, 2),
                variance(rand, 2956, 2), variance(rand, 2955, 2), variance(rand, 2877, 2), variance(rand, 2901, 2), variance(rand, 2954, 2)
        );
    }

    // Random value within +/- percent of base
    private static int variance(RandomSource rand, int base, int percent) {
        // Integer division truncates the range. At 5 percent, 110 gives 550 / 100 = 5; at 3
        // percent, 259 gives 777 / 100 = 7. Any base with base * percent below 100 gets a range of
        // 0.
        int range = base * percent / 100;
        // The bound passed is twice the range plus one, so it is at least 1 even when the range is
        // 0. For base 110 and range 5, the call gets 11 and the result is 105 plus whatever it
        // returns.
        return base + rand.m_188503_(range * 2 + 1) - range;
    }
}
