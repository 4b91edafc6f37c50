/*
 * Produces the random per-level stat gains for each frog form as a StatDelta. Each form starts
 * from fixed gains and adds a pair chosen by level parity. It may then add a bonus group when the
 * level is a multiple of 3 or a 25 percent draw hits. Finally it has a 15 percent chance of a
 * further group.
 */
package com.aldeto.mod.core.evolution.frog;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class FrogGrowth extends RaceGrowth {

    public static StatDelta getGrowthDeltaInternal(FrogEvolution frogEvolution, int level, Random rand) {
        // The evolution must not be null, since a switch on a null enum throws
        // NullPointerException.
        return switch (frogEvolution) {
            case ELROE_FROG -> getElroeFrogDelta(level, rand);
            case ELROE_GEAFROG -> getElroeGeafrogDelta(level, rand);
        };
    }

    private static StatDelta getElroeGeafrogDelta(int level, Random rand) {
        int hp = 1, mp = 1, spY = 1, spR = 1;
        int atk = 1, def = 1, mag = 1, res = 1, spd = 1;
        // This float is drawn before any branch, so each call consumes it even when level % 3 == 0
        // forces the bonus. Reordering the draws changes the results for a seeded Random.
        float r = rand.nextFloat();

        if (level % 2 == 0) {
            def++; res++;
        } else {
            mag++; atk++;
        }

        if (level % 3 == 0 || r < 0.25f) {
            int roll = rand.nextInt(3);
            if (roll == 0) { mag++; res++; mp++; }
            else if (roll == 1) { atk++; atk++; spd++; }
            else { hp++; hp++; def++; spY++; }
        }

        if (rand.nextFloat() < 0.15f) {
            hp++; mp++; res++;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    private static StatDelta getElroeFrogDelta(int level, Random rand) {
        int hp = 3, mp = 2, spY = 3, spR = 3;
        int atk = 3, def = 3, mag = 2, res = 2, spd = 3;
        float r = rand.nextFloat();

        if (level % 2 == 0) {
            atk++; def++;
        } else {
            mag++; res++;
        }

        if (level % 3 == 0 || r < 0.25f) {
            int roll = rand.nextInt(3);
            if (roll == 0) { mag += 2 + rand.nextInt(2); res++; }
            else if (roll == 1) { atk += 2 + rand.nextInt(2); spd++; }
            else { hp += 3; def++; spY++; spR++; }
        }

        if (rand.nextFloat() < 0.15f) {
            mag += 2; res += 2; mp += 2;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }
}
