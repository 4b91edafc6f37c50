/*
 * Holds one immutable set of base stats for a light dragon form. Each stat is built from a fixed
 * figure shifted by variance within 2 percent. The one-argument getStatsForEvolution seeds a
 * RandomSource from the id's hash code and delegates to the overload that switches on the form.
 */
package com.aldeto.mod.core.evolution.lightdragon;

import com.aldeto.mod.core.evolution.RaceStats;

import net.minecraft.util.RandomSource;

public class LightDragonStats implements RaceStats {

    private final int baseHP, baseMP, baseSPYellow, baseSPRed;
    private final int baseAttack, baseDefense, baseMagic, baseResistance, baseSpeed;

    /**
     * The constructor is private, so instances come only from the generate methods here.
     */
    private LightDragonStats(int hp, int mp, int spY, int spR, int atk, int def, int mag, int res, int spd) {
        this.baseHP = hp; this.baseMP = mp;
        this.baseSPYellow = spY; this.baseSPRed = spR;
        this.baseAttack = atk; this.baseDefense = def;
        this.baseMagic = mag; this.baseResistance = res; this.baseSpeed = spd;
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

    // Returns base shifted by a random amount within +/- percent of base
    private static int variance(int base, int percent, RandomSource rand) {
        // Integer division: for 1864 at 2 percent, range is 3728 / 100 = 37, so the call below
        // receives 75 and 37 is then subtracted.
        int range = (base * percent) / 100;
        // At 2 percent, any base under 50 gives a range of 0 and is returned unchanged, with no
        // draw from rand.
        if (range <= 0) return base;
        return base + rand.m_188503_(range * 2 + 1) - range;
    }

    // Seeded from the evolution id so the same evolution always yields the same stats
    public static RaceStats getStatsForEvolution(LightDragonEvolution evolution) {
        return getStatsForEvolution(evolution, RandomSource.m_216335_(evolution.getId().hashCode()));
    }

    /**
     * Takes nine draws from rand for LIGHT_WYRM, one per stat in argument order, so reordering the
     * variance calls changes which stat gets which draw.
     */
    public static RaceStats getStatsForEvolution(LightDragonEvolution evolution, RandomSource rand) {
        return switch (evolution) {
            case LIGHT_WYRM -> generateLightWyrmStats(rand);
        };
    }

    private static RaceStats generateLightWyrmStats(RandomSource rand) {
        // The arguments follow constructor order: HP, MP, yellow SP, red SP, attack, defense,
        // magic, resistance and speed.
        return new LightDragonStats(
                variance(1864, 2, rand), variance(1834, 2, rand), variance(1860, 2, rand), variance(1862, 2, rand),
                variance(1904, 2, rand), variance(1924, 2, rand), variance(1823, 2, rand), variance(1859, 2, rand),
                variance(1851, 2, rand)
        );
    }
}
