/*
 * Rolls the per-level stat gains for basilisk stages and supplies a fixed delta for each stage.
 * Every level starts from the same base increments. Up to four independent random bonus packages
 * are then stacked on top, all drawn from the one Random passed in.
 */
package com.aldeto.mod.core.evolution.basilisk;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class BasiliskGrowth extends RaceGrowth {
    /**
     * Dispatches on the stage. The default branch throws for any constant without its own case, so
     * new stages must be added here.
     */
    public static StatDelta getGrowthDeltaInternal(BasiliskEvolution evo, int level, Random rand) {
        return switch (evo) {
            case ELROE_BASILISK -> getElroeBasiliskDelta(level, rand);
            default -> throw new IncompatibleClassChangeError();
        };
    }

    private static StatDelta getElroeBasiliskDelta(int level, Random rand) {
        int hpDelta = 6;
        int mpDelta = 7;
        int spYellowDelta = 4;
        int spRedDelta = 4;
        int atkDelta = 4;
        int defDelta = 3;
        int magicDelta = 7;
        int resistanceDelta = 7;
        int spdDelta = 4;

        // The roll is drawn even on levels that are a multiple of 3, so a seeded Random gives the
        // same sequence of draws either way.
        float roll = rand.nextFloat();
        // Every third level always gets one of three packages, and other levels get one 22% of the
        // time. For example, level 6 with choice 0 adds 3 to 5 magic and 2 to 3 resistance.
        if (level % 3 == 0 || roll < 0.22f) {
            int choice = rand.nextInt(3);
            if (choice == 0) {
                magicDelta += 3 + rand.nextInt(3);
                resistanceDelta += 2 + rand.nextInt(2);
            } else if (choice == 1) {
                magicDelta += 2 + rand.nextInt(2);
                mpDelta += 2 + rand.nextInt(2);
            } else {
                defDelta += 2 + rand.nextInt(2);
                hpDelta += 2 + rand.nextInt(2);
            }
        }

        // This bonus and the two after it are rolled independently of the first and of each other,
        // so all of them can stack on one level.
        if (rand.nextFloat() < 0.12f) {
            magicDelta += 4 + rand.nextInt(3);
            resistanceDelta += 3 + rand.nextInt(2);
        }

        if (rand.nextFloat() < 0.10f) {
            atkDelta += 3 + rand.nextInt(2);
            spdDelta += 2 + rand.nextInt(2);
        }

        if (rand.nextFloat() < 0.08f) {
            hpDelta += 3 + rand.nextInt(2);
            spYellowDelta += 2 + rand.nextInt(2);
        }

        return new StatDelta(hpDelta, mpDelta, spYellowDelta, spRedDelta,
                atkDelta, defDelta, magicDelta, resistanceDelta, spdDelta);
    }

    /**
     * Returns a fixed, non-random delta for each stage. The default branch throws for any stage
     * without a case.
     */
    public static StatDelta getDelta1(BasiliskEvolution evo) {
        return switch (evo) {
            case ELROE_BASILISK -> new StatDelta(20, 20, 10, 10, 10, 10, 20, 20, 10);
            default -> throw new IncompatibleClassChangeError();
        };
    }
}
