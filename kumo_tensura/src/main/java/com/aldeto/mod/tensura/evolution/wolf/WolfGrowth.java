/*
 * Rolls randomized per-level stat gains for wolf forms and supplies a fixed delta; every wolf form
 * goes through the direwolf tables.
 */
package com.aldeto.mod.tensura.evolution.wolf;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class WolfGrowth extends RaceGrowth {

    /**
     * Returns a uniform value in [min, max), because nextDouble lies in [0, 1).
     */
    private static double roll(double min, double max, Random rand) {
        return min + rand.nextDouble() * (max - min);
    }

    public static RaceGrowth.StatDelta getDirewolfDelta(int level, Random rand) {
        double hpBase = 9.0;
        double mpBase = 11.0;
        double spBase = 9.0;
        double atkBase = 6.0;
        double defBase = 5.0;
        double magBase = 7.0;
        double resBase = 7.0;
        double spdBase = 7.0;

        // The cast truncates. For example, 9.0 times a roll in [0.8, 1.2) lies in [7.2, 10.8), so
        // hp gains 7 to 10.
        int hp = (int)(hpBase * roll(0.8, 1.2, rand));
        int mp = (int)(mpBase * roll(0.8, 1.2, rand));
        int spY = (int)(spBase * roll(0.8, 1.2, rand));
        // Both SP pools gain the same rolled amount.
        int spR = spY;
        int atk = (int)(atkBase * roll(0.75, 1.25, rand));
        int def = (int)(defBase * roll(0.75, 1.25, rand));
        int mag = (int)(magBase * roll(0.85, 1.15, rand));
        int res = (int)(resBase * roll(0.85, 1.15, rand));
        int spd = (int)(spdBase * roll(0.8, 1.2, rand));

        // Levels divisible by 5 get a flat bonus, and level 0 counts as one of them.
        if (level % 5 == 0) {
            hp += 3; mp += 4; atk += 2; spd += 2;
        }
        // Each call has its own 12% chance of an extra attack and speed burst, which adds to the
        // level bonus.
        if (rand.nextFloat() < 0.12f) {
            atk += 4; spd += 3;
        }

        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    public static RaceGrowth.StatDelta getGrowthDeltaInternal(WolfEvolution wolfEvolution, int level, Random rand) {
        return getDirewolfDelta(level, rand);
    }

    public static RaceGrowth.StatDelta DirewolfDelta1() {
        return new RaceGrowth.StatDelta(15, 18, 15, 15, 11, 11, 15, 15, 12);
    }

    public static RaceGrowth.StatDelta getDelta1(WolfEvolution evo) {
        return DirewolfDelta1();
    }
}
