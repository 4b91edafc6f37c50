/*
 * Produces per-level stat gains for light dragon forms. Each stat's base figure is scaled by its
 * own random factor between 0.80 and 1.20 and truncated to int, and flat bonuses are added on
 * levels divisible by 4 or 5.
 */
package com.aldeto.mod.core.evolution.lightdragon;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class LightDragonGrowth extends RaceGrowth {

    /**
     * The result falls in [min, max) because nextDouble is in [0, 1).
     */
    private static double roll(double min, double max, Random rand) {
        return min + rand.nextDouble() * (max - min);
    }

    public static StatDelta getGrowthDeltaInternal(LightDragonEvolution evolution, int level, Random rand) {
        return switch (evolution) {
            case LIGHT_WYRM -> getLightWyrmDelta(level, rand);
        };
    }

    private static StatDelta getLightWyrmDelta(int level, Random rand) {
        double hpBase = 44, mpBase = 41, spBase = 43;
        double atkBase = 44, defBase = 46, magBase = 40, resBase = 42, spdBase = 43;

        // The cast truncates, so hp falls between 35 (44 × 0.80 = 35.2) and 52 (just under 44 ×
        // 1.20 = 52.8). spY and spR roll separately from the same base.
        int hp  = (int)(hpBase  * roll(0.80, 1.20, rand));
        int mp  = (int)(mpBase  * roll(0.80, 1.20, rand));
        int spY = (int)(spBase  * roll(0.80, 1.20, rand));
        int spR = (int)(spBase  * roll(0.80, 1.20, rand));
        int atk = (int)(atkBase * roll(0.80, 1.20, rand));
        int def = (int)(defBase * roll(0.80, 1.20, rand));
        int mag = (int)(magBase * roll(0.80, 1.20, rand));
        int res = (int)(resBase * roll(0.80, 1.20, rand));
        int spd = (int)(spdBase * roll(0.80, 1.20, rand));

        // Level 20 passes both checks and gets all four bonuses; level 0 also passes both.
        if (level % 4 == 0) { def += 3; res += 2; }
        if (level % 5 == 0) { hp  += 2; atk += 2; }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    public static StatDelta getDelta1(LightDragonEvolution evo) {
        return switch (evo) {
            case LIGHT_WYRM -> new StatDelta(328, 361, 324, 326, 364, 343, 367, 335, 329);
        };
    }

    protected static StatDelta getDefaultDelta(int level, Random rand) {
        // Ignores both arguments and returns 1 for every stat.
        return new StatDelta(1, 1, 1, 1, 1, 1, 1, 1, 1);
    }
}
