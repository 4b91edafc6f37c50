/*
 * Rolls one level-up stat gain for a snake form. getGrowthDeltaInternal dispatches on the form,
 * and the Elroe Baladorado routine starts from fixed base gains and adds random bonuses drawn from
 * the caller's Random, returning the totals as a StatDelta.
 */
package com.aldeto.mod.core.evolution.snakes;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

/**
 * Snake-specific growth delta implementation.
 */
public class SnakeGrowth extends RaceGrowth {

    public static StatDelta getGrowthDeltaInternal(SnakeEvolution current, int currentLevel, Random random) {
        return switch(current) {
            case ELROE_BALADORADO -> getElroeBaladoradoDelta(currentLevel, random);
        };
    }

    private static StatDelta getElroeBaladoradoDelta(int currentLevel, Random random) {
        // Base snake growth
        int hp = 20, mp = 15, spY = 21, spR = 21, atk = 21, def = 20, mag = 14, res = 14, spd = 20;

        // Subtle variety
        float r = random.nextFloat();
        // Every third level always gets one primary bonus; other levels get it only on a 22% roll.
        // For example, level 9 with primary 0 adds 3 to 5 attack and 2 to 3 speed, giving 24 to 26
        // attack and 22 to 23 speed. The three later rolls are independent of this one and can
        // stack on top of it.
        if (currentLevel % 3 == 0 || r < 0.22f) {
            int primary = random.nextInt(3);
            if (primary == 0) { atk += 3 + random.nextInt(3); spd += 2 + random.nextInt(2); }
            else if (primary == 1) { def += 3 + random.nextInt(2); hp += 2 + random.nextInt(2); }
            else { spd += 3 + random.nextInt(2); }
        }

        // Occasional defense bonus
        if (random.nextFloat() < 0.12f) { def += 4 + random.nextInt(3); res += 2 + random.nextInt(2); }

        // Infrequent Magic bonus
        if (random.nextFloat() < 0.10f) { mag += 3 + random.nextInt(2); res += 2 + random.nextInt(2); }

        // Occasional HP boost
        if (random.nextFloat() < 0.08f) {
            hp += 3 + random.nextInt(2);
            spY += 2 + random.nextInt(2);
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }
}
