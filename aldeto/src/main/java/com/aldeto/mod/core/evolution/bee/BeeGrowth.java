/*
 * Rolls one level-up's random stat gains for a bee form by dispatching to a per-form routine. Each
 * routine starts from fixed base gains, adds random bonuses and a periodic level bonus, then packs
 * the nine values into a StatDelta. Draws from the Random happen in a fixed order, so with a
 * seeded Random, reordering or adding draws changes every later result.
 */
package com.aldeto.mod.core.evolution.bee;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class BeeGrowth extends RaceGrowth {

    public static StatDelta getGrowthDeltaInternal(
            BeeEvolution beeEvolution,
            int level,
            Random rand) {

        return switch (beeEvolution) {
            case FINJICOTE -> getFinjicoteDelta(level, rand);
            case HIGH_FINJICOTE -> getHighFinjicoteDelta(level, rand);
        };
    }

    /**
     * One shared roll drives three threshold bonuses, so they nest: a roll of 0.05 grants the
     * spYellow, attack and speed extras, 0.12 grants spYellow and speed, and 0.18 grants speed
     * only.
     */
    private static StatDelta getFinjicoteDelta(int level, Random rand) {
        int hp = 2, mp = 1, spYellow = 3, spRed = 3, attack = 1, defense = 1,
                magic = 0, resistance = 1, speed = 2;

        float roll = rand.nextFloat();
        hp += rand.nextInt(2);
        mp += rand.nextInt(2);
        spYellow += rand.nextInt(3);
        if (roll < 0.15f) { spYellow += 1; }
        spRed += rand.nextInt(2);
        attack += rand.nextInt(2);
        if (roll < 0.1f) { attack += 1; }
        if (rand.nextFloat() < 0.4f) { defense += 1; }
        if (rand.nextFloat() < 0.5f) { magic += 1; }
        resistance += rand.nextInt(2);
        speed += rand.nextInt(2);
        if (roll < 0.2f) { speed += 1; }

        // Any level divisible by 3, including 0 and -3, adds 1 speed, so level 9 can reach 5.
        if (level % 3 == 0) { speed += 1; }

        return new StatDelta(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }

    private static StatDelta getHighFinjicoteDelta(int level, Random rand) {
        int hp = 3, mp = 2, spYellow = 3, spRed = 3, attack = 2, defense = 1,
                magic = 1, resistance = 1, speed = 2;

        // A roll below 0.1 grants all five bonuses here, including hp and spRed; a roll from 0.1
        // up to 0.15 grants only spYellow, attack and speed.
        float roll = rand.nextFloat();
        hp += rand.nextInt(2);
        if (roll < 0.1f) hp += 1;
        mp += rand.nextInt(2);
        spYellow += rand.nextInt(2);
        if (roll < 0.15f) spYellow += 1;
        spRed += rand.nextInt(2);
        if (roll < 0.1f) spRed += 1;
        attack += rand.nextInt(2);
        if (roll < 0.15f) attack += 1;
        defense += rand.nextInt(2);
        magic += rand.nextInt(2);
        resistance += rand.nextInt(2);
        speed += rand.nextInt(2);
        if (roll < 0.15f) speed += 1;

        // Example: level 8 adds one more attack and one more speed on top of the random rolls.
        if (level % 4 == 0) {
            attack += 1;
            speed += 1;
        }

        return new StatDelta(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
}
