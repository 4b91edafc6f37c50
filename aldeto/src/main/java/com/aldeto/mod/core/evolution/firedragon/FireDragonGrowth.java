/*
 * Produces per-level stat increases for each fire dragon evolution stage as StatDelta values, in
 * the order hp, mp, spY, spR, atk, def, mag, res, spd. getGrowthDeltaInternal dispatches on the
 * stage. The first four stages scale fixed per-stat bases by a random factor from roll.
 * FIRE_DRAGON_REND starts from fixed integers and adds bonuses that depend on the level and on
 * chance. getDelta1 and getDefaultDelta return constant deltas without drawing randomness, and all
 * other randomness comes from the caller's Random.
 */
package com.aldeto.mod.core.evolution.firedragon;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

/**
 * 炎竜族 成長値システム
 *
 * 毎レベルアップ時の各ステータス増加量を定義します。
 */
public class FireDragonGrowth extends RaceGrowth {

    /**
     * Returns a value in [min, max) because nextDouble is in [0, 1); with 0.8 and 1.2, a draw of
     * 0.5 yields a factor of 1.0.
     */
    private static double roll(double min, double max, Random rand) {
        return min + rand.nextDouble() * (max - min);
    }

    public static StatDelta getGrowthDeltaInternal(FireDragonEvolution evolution, int level, Random rand) {
        // There is no null check here, so a null evolution makes the switch throw
        // NullPointerException; the switch must also list every stage to compile.
        return switch (evolution) {
            case ELROE_GUNERUSH  -> getElroeGunerushDelta(level, rand);
            case ELROE_GUNESEVEN -> getElroeGunesevenDelta(level, rand);
            case ELROE_GUNERAVE  -> getElroeGuneraveDelta(level, rand);
            case ELROE_GUNESOHKA -> getElroeGunesohkaDelta(level, rand);
            case FIRE_DRAGON_REND -> getFireDragonRendDelta(level, rand);
        };
    }

    private static StatDelta getElroeGunerushDelta(int level, Random rand) {
        double hpBase = 11.775;
        double mpBase = 2.125;
        double spYBase = 1 ;
        double spRBase = 12.45;
        double atkBase = 10.55;
        double defBase = 8.70;
        double magBase = 1.15;
        double resBase = 1.05;
        double spdBase = 0.80;

        // Each stat takes its own roll in this fixed order, so the same seeded Random maps its
        // draws to the same stats. The cast truncates toward zero: hpBase 11.775 gives 9 at factor
        // 0.8 and at most 14 just below 1.2.
        int hp  = (int) (hpBase * roll(0.8, 1.2, rand));
        int mp  = (int) (mpBase * roll(0.8, 1.2, rand));
        int spY  = (int) (spYBase * roll(0.8, 1.2, rand));
        int spR  = (int) (spRBase * roll(0.8, 1.2, rand));
        int atk = (int) (atkBase * roll(0.8, 1.2, rand));
        int def = (int) (defBase * roll(0.8, 1.2, rand));
        // Small bases mostly truncate away: mag at 1.15 and res at 1.05 give 0 or 1. spd at 0.80
        // never reaches 1, since 0.80 times 1.2 is only 0.96, so it is always 0.
        int mag = (int) (magBase * roll(0.8, 1.2, rand));
        int res = (int) (resBase * roll(0.8, 1.2, rand));
        int spd = (int) (spdBase * roll(0.8, 1.2, rand));

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    private static StatDelta getElroeGunesevenDelta(int level, Random rand) {
        double hpBase = 27.475;
        double mpBase = 15.800;
        double spYBase = 34.050;
        double spRBase = 25.875;
        double atkBase = 27.225;
        double defBase = 25.775;
        double magBase = 16.375;
        double resBase = 15.450;
        double spdBase = 22.550;

        // This is the same scaling as the first stage with larger bases; spYBase 34.050 gives
        // between 27 and 40 after truncation.
        int hp  = (int) (hpBase * roll(0.8, 1.2, rand));
        int mp  = (int) (mpBase * roll(0.8, 1.2, rand));
        int spY  = (int) (spYBase * roll(0.8, 1.2, rand));
        int spR  = (int) (spRBase * roll(0.8, 1.2, rand));
        int atk = (int) (atkBase * roll(0.8, 1.2, rand));
        int def = (int) (defBase * roll(0.8, 1.2, rand));
        int mag = (int) (magBase * roll(0.8, 1.2, rand));
        int res = (int) (resBase * roll(0.8, 1.2, rand));
        int spd = (int) (spdBase * roll(0.8, 1.2, rand));

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    private static StatDelta getElroeGuneraveDelta(int level, Random rand) {
        double hpBase = 31.950;
        double mpBase = 32.700;
        double spYBase = 28.633;
        double spRBase = 32.250;
        double atkBase = 23.400;
        double defBase = 22.017;
        double magBase = 23.917;
        double resBase = 24.583;
        double spdBase = 23.500;

        int hp  = (int) (hpBase * roll(0.8, 1.2, rand));
        int mp  = (int) (mpBase * roll(0.8, 1.2, rand));
        int spY  = (int) (spYBase * roll(0.8, 1.2, rand));
        int spR  = (int) (spRBase * roll(0.8, 1.2, rand));
        int atk = (int) (atkBase * roll(0.8, 1.2, rand));
        int def = (int) (defBase * roll(0.8, 1.2, rand));
        int mag = (int) (magBase * roll(0.8, 1.2, rand));
        int res = (int) (resBase * roll(0.8, 1.2, rand));
        int spd = (int) (spdBase * roll(0.8, 1.2, rand));

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    private static StatDelta getElroeGunesohkaDelta(int level, Random rand) {
        double hpBase = 45.300;
        double mpBase = 42.771;
        double spYBase = 51.157;
        double spRBase = 45.271;
        double atkBase = 44.186;
        double defBase = 40.014;
        double magBase = 37.286;
        double resBase = 38.871;
        double spdBase = 49.714;

        int hp  = (int) (hpBase * roll(0.8, 1.2, rand));
        int mp  = (int) (mpBase * roll(0.8, 1.2, rand));
        int spY  = (int) (spYBase * roll(0.8, 1.2, rand));
        int spR  = (int) (spRBase * roll(0.8, 1.2, rand));
        int atk = (int) (atkBase * roll(0.8, 1.2, rand));
        int def = (int) (defBase * roll(0.8, 1.2, rand));
        int mag = (int) (magBase * roll(0.8, 1.2, rand));
        int res = (int) (resBase * roll(0.8, 1.2, rand));
        int spd = (int) (spdBase * roll(0.8, 1.2, rand));

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    private static StatDelta getFireDragonRendDelta(int level, Random rand) {
        // 最終進化：全体的に高成長
        int hp  = 53;
        int mp  = 46;
        int spY = 53;
        int spR = 53;
        int atk = 30;
        int def = 23;
        int mag = 23;
        int res = 23;
        int spd = 30;

        // No roll is used for this stage: the base values are fixed and only these bonuses vary.
        // They stack independently, so level 15 passes both the multiple-of-5 and multiple-of-3
        // checks, giving def 26, res 25, spY 55, spR 55 and spd 32. Level 0 also passes both
        // checks.
        if (level % 5 == 0) {
            def += 3; res += 2;
        }
        // This takes one nextFloat draw on every call regardless of level, fires with roughly 10
        // percent probability, and consumes one value from the caller's Random.
        if (rand.nextFloat() < 0.10f) {
            hp += 3; atk += 2;
        }
        if (level % 3 == 0) {
            spY+=2; spR+=2; spd+=2;
        }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /**
     * Returns a fixed delta per stage that ignores level and randomness; ELROE_GUNERUSH yields
     * zero for all nine stats.
     */
    public static StatDelta getDelta1(FireDragonEvolution evo){
        return switch (evo){
            case ELROE_GUNERUSH     -> new StatDelta(0, 0, 0, 0, 0, 0, 0, 0, 0);
            case ELROE_GUNESEVEN    -> new StatDelta(22, 1 , 0 , 18, 15, 12, 0, 0, 0);
            case ELROE_GUNERAVE     -> new StatDelta(40, 24, 51, 37, 40, 37, 25, 24, 33);
            case ELROE_GUNESOHKA    -> new StatDelta(46, 51, 42, 46, 33, 31, 37, 37, 33);
            case FIRE_DRAGON_REND   -> new StatDelta(80, 63, 76, 67, 67, 61, 57, 58, 75);
        };
    }

    /**
     * Ignores both arguments and returns 1 for every stat.
     */
    protected static StatDelta getDefaultDelta(int level, Random rand) {
        return new StatDelta(1, 1, 1, 1, 1, 1, 1, 1, 1);
    }
}
