/*
 * Rolls the per-level stat gains for the fish form: each stat's base value is scaled by a random
 * factor and truncated, with fixed extras on some levels.
 */
package com.aldeto.mod.core.evolution.fish;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class FishGrowth extends RaceGrowth {

    /**
     * Gives a uniform value in [min, max), because nextDouble lies in [0, 1).
     */
    private static double roll(double min, double max, Random rand) {
        return min + rand.nextDouble() * (max - min);
    }

    public static StatDelta getGrowthDeltaInternal(FishEvolution fishEvolution, int level, Random rand) {
        return switch (fishEvolution) {
            case ELROE_DAZNATCH -> getElroeDaznatchDelta(level, rand);
            default -> throw new IncompatibleClassChangeError();
        };
    }

    public static StatDelta getDelta1(FishEvolution evo) {
        return switch (evo) {
            // Returns a zero delta for every stat.
            case ELROE_DAZNATCH -> new StatDelta(0, 0, 0, 0, 0, 0, 0, 0, 0);
            default -> throw new IncompatibleClassChangeError();
        };
    }

    private static StatDelta getElroeDaznatchDelta(int level, Random rand) {
        double hpBase = 9.0;
        double mpBase = 2.0;
        double spYBase = 4.0;
        double spRBase = 4.0;
        double atkBase = 7.0;
        double defBase = 6.0;
        double magBase = 1.5;
        double resBase = 1.5;
        double spdBase = 7.0;

        // The cast truncates, so HP ranges from 9 × 0.8 = 7.2 → 7 up to just under 10.8 → 10,
        // while magic and resistance always come out as 1.
        int hp = (int)(hpBase * roll(0.8, 1.2, rand));
        int mp = (int)(mpBase * roll(0.8, 1.2, rand));
        int spY = (int)(spYBase * roll(0.8, 1.2, rand));
        int spR = (int)(spRBase * roll(0.8, 1.2, rand));
        int atk = (int)(atkBase * roll(0.8, 1.2, rand));
        int def = (int)(defBase * roll(0.8, 1.2, rand));
        int mag = (int)(magBase * roll(0.8, 1.2, rand));
        int res = (int)(resBase * roll(0.8, 1.2, rand));
        int spd = (int)(spdBase * roll(0.8, 1.2, rand));

        // Both bonuses stack on multiples of 15: level 15 adds 2 attack, 2 speed, 2 HP and 1
        // defense. Level 0 counts as a multiple of both.
        if (level % 3 == 0) { atk += 2; spd += 2; }
        if (level % 5 == 0) { hp += 2; def += 1; }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }
}
