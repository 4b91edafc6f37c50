/*
 * Rolls the stat gain for one level of a Randanel stage; a switch on the stage picks its roll
 * method.
 */
package com.aldeto.mod.core.evolution.dinosaurs;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class RandanelGrowth extends RaceGrowth {

    public static RaceGrowth.StatDelta getGrowthDeltaInternal(RandanelEvolution randanelEvolution, int level, Random rand) {
        return switch (randanelEvolution){
            // The switch expression has no default, so adding a stage to RandanelEvolution stops
            // compilation until it gets a case here.
            case ELROE_RANDANEL -> getElroeRandanelDelta(level, rand);
        };
    }

    // ---------------- Elroe Randanel ---------------- //

    /**
     * Elroe Randanel:
     * Small dinosaur-like monster. Speed grows the most.
     */
    private static RaceGrowth.StatDelta getElroeRandanelDelta(int level, Random rand) {
        // nextInt(2) yields 0 or 1, so each stat gains its base or its base plus one, for example
        // HP 4 or 5 and speed 5 or 6.
        int hp = 4 + rand.nextInt(2);
        int mp = 3 + rand.nextInt(2);
        int spY = 4 + rand.nextInt(2);
        int spR = 3 + rand.nextInt(2);
        int atk = 4 + rand.nextInt(2);
        int def = 4 + rand.nextInt(2);
        int mag = 3 + rand.nextInt(2);
        int res = 4 + rand.nextInt(2);
        int spd = 5 + rand.nextInt(2);

        // 20% chance of a small extra bonus
        float r = rand.nextFloat();
        // On a roll below 0.20, one of three equally likely bonuses is added, so speed can reach
        // 7.
        if (r < 0.20f) {
            int choice = rand.nextInt(3);
            if (choice == 0) { atk++; spd++; }
            else if (choice == 1) { res++; def++; }
            else { spd++; }
        }

        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }
}
