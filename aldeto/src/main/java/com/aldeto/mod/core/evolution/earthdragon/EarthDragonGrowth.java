/*
 * Computes the stat gain for one level-up of an Earth Dragon stage. getGrowthDeltaInternal
 * switches on the stage to one roll method. Each method starts from fixed amounts and then adds
 * bonuses that fire on level multiples or on random draws. Within one call a single float r is
 * drawn once and reused by several checks, so a low r triggers every check whose threshold it
 * falls under. How many draws a call makes depends on which bonuses fire, so reordering the checks
 * changes what a seeded Random produces.
 */
package com.aldeto.mod.core.evolution.earthdragon;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class EarthDragonGrowth extends RaceGrowth {

    public static RaceGrowth.StatDelta getGrowthDeltaInternal(EarthDragonEvolution earthDragonEvolution, int level, Random rand) {
        // The switch expression has no default, so every EarthDragonEvolution constant needs a
        // case here or compilation fails.
        return switch (earthDragonEvolution){
            case ELROE_KOLIFT-> getElroeKoliftDelta(level, rand);
            case ELROE_KOBALT -> getElroeKobaltDelta(level, rand);
            case ELROE_KOVASH -> getElroeKovashDelta(level, rand);
            case ELROE_KORAITH -> getElroeKoraithDelta(level, rand);
            case EARTH_DRAGON_ARABA -> getEarthDragonArabaDelta(level, rand);
        };
    }

    // ---------------- Elroe Kolift ---------------- //

    /**
     * Elroe Kolift — Rank E.
     * Best: DEF 13.
     */
    private static RaceGrowth.StatDelta getElroeKoliftDelta(int level, Random rand) {
        int hp = 12;
        int mp = 8;
        int spY = 11;
        int spR = 11;
        int atk = 12;
        int def = 13;  // best: DEF
        int mag = 5;
        int res = 9;
        int spd = 9;

        float r = rand.nextFloat();
        // At level 12, a multiple of both 3 and 4, DEF gains 2 or 3 (13 becomes 15 or 16) and RES
        // gains 2 or 3 whatever r is. At level 7 both bonuses depend on r, and an r below 0.12
        // fires both.
        if (level % 3 == 0 || r < 0.15f) def += 2 + rand.nextInt(2);
        if (level % 4 == 0 || r < 0.12f) res += 2 + rand.nextInt(2);
        if (rand.nextFloat() < 0.08f) { hp += 4; def += 3; res += 3; atk += 2; }
        if (rand.nextFloat() < 0.10f) { mag += 2 + rand.nextInt(2); mp += 3 + rand.nextInt(2); }
        // No speed bonus for Kolift

        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ---------------- Elroe Kobalt ---------------- //

    /**
     * Elroe Kobalt — Rank C.
     * Best: DEF 22.
     */
    private static RaceGrowth.StatDelta getElroeKobaltDelta(int level, Random rand) {
        int hp = 18;
        int mp = 14;
        int spY = 16;
        int spR = 16;
        int atk = 18;
        int def = 22;  // improved
        int mag = 12;
        int res = 18;
        int spd = 14;  // improved

        float r = rand.nextFloat();
        // Because 0.15 is below 0.18, any level or r that fires the attack-and-speed bonus below
        // also fires this DEF bonus, so attack and speed never rise here on their own.
        if (level % 3 == 0 || r < 0.18f) def += 3 + rand.nextInt(2);
        if (level % 4 == 0 || r < 0.15f) res += 2 + rand.nextInt(2);
        if (rand.nextFloat() < 0.08f) { hp += 3; def += 2; }
        if (rand.nextFloat() < 0.10f) { mag += 2 + rand.nextInt(2); mp += 2; }
        if (level % 3 == 0 || r < 0.15f) { atk += 2 + rand.nextInt(2); spd += 2 + rand.nextInt(2); }

        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ---------------- Elroe Kovash ---------------- //

    /**
     * Elroe Kovash — Rank B.
     */
    private static RaceGrowth.StatDelta getElroeKovashDelta(int level, Random rand) {
        int hp = 40;
        int mp = 36;
        int spY = 42;
        int spR = 42;
        int atk = 44;
        int def = 50;
        int mag = 36;
        int res = 42;
        int spd = 38;

        float r = rand.nextFloat();
        // Level 12 is a multiple of 2, 3 and 4, so all four level-linked bonuses fire: DEF 50
        // becomes 54 to 56, and magic 36 becomes 39 to 41.
        if (level % 2 == 0 || r < 0.20f) def += 4 + rand.nextInt(3);
        if (level % 3 == 0 || r < 0.18f) res += 3 + rand.nextInt(3);
        if (level % 3 == 0 || r < 0.12f) { atk += 2 + rand.nextInt(2); spY += 2 + rand.nextInt(2); spR += 2 + rand.nextInt(2); spd += 2 + rand.nextInt(2); }
        if (rand.nextFloat() < 0.10f) { hp += 3 + rand.nextInt(3); }
        if (level % 4 == 0 || r < 0.12f) { mag += 3 + rand.nextInt(3); mp += 2 + rand.nextInt(2); }

        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ---------------- Elroe Koraith ---------------- //

    /**
     * Elroe Koraith — Rank A.
     * Best: DEF, between Kovash and Araba.
     */
    private static RaceGrowth.StatDelta getElroeKoraithDelta(int level, Random rand) {
        int hp = 43;
        int mp = 34;
        int spY = 45;
        int spR = 45;
        int atk = 46;
        int def = 50;
        int mag = 33;
        int res = 40;
        int spd = 43;

        float r = rand.nextFloat();
        // An r below 0.10 fires all four r-linked bonuses. An r from 0.10 up to 0.12 fires DEF,
        // RES and the attack group, but not magic.
        if (level % 2 == 0 || r < 0.20f) def += 4 + rand.nextInt(3);
        if (level % 3 == 0 || r < 0.16f) res += 3 + rand.nextInt(3);
        if (level % 3 == 0 || r < 0.12f) { atk += 2 + rand.nextInt(2); spY += 2 + rand.nextInt(2); spR += 2 + rand.nextInt(2); spd += 2 + rand.nextInt(2); }
        if (rand.nextFloat() < 0.10f) { hp += 3 + rand.nextInt(3); }
        if (level % 4 == 0 || r < 0.10f) { mag += 2 + rand.nextInt(3); mp += 2 + rand.nextInt(2); }

        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ---------------- Earth Dragon (Araba) ---------------- //

    /**
     * Earth Dragon Araba — Rank S.
     * All-rounder: high STR/DEF/SPY/SPR/SPD.
     */
    private static RaceGrowth.StatDelta getEarthDragonArabaDelta(int level, Random rand) {
        int hp = 46;
        int mp = 32;
        int spY = 48;
        int spR = 48;
        int atk = 48;
        int def = 48;
        int mag = 30;
        int res = 36;
        int spd = 48;

        float r = rand.nextFloat();
        if (level % 2 == 0 || r < 0.20f) def += 3 + rand.nextInt(3);
        if (level % 3 == 0 || r < 0.15f) res += 2 + rand.nextInt(3);
        // Chance bonus to DEF/RES/HP
        if (rand.nextFloat() < 0.08f) { def += 5; res += 4; hp += 2; }
        // Bonus to STR/SP/SPD
        if (level % 3 == 0 || r < 0.12f) { atk += 2 + rand.nextInt(2); spY += 2 + rand.nextInt(2); spR += 2 + rand.nextInt(2); spd += 2 + rand.nextInt(2); }
        if (rand.nextFloat() < 0.10f) { hp += 3 + rand.nextInt(3); }
        // Magic here follows multiples of 5 rather than 4. For example, level 10 adds 2 to 4 magic
        // and 2 or 3 MP.
        if (level % 5 == 0 || r < 0.10f) { mag += 2 + rand.nextInt(3); mp += 2 + rand.nextInt(2); }

        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /**
     * Returns 1 for each of the nine stats, in the same order as the other deltas, whatever the
     * level and rand.
     */
    protected static StatDelta getDefaultDelta(int level, Random rand) {
        return new StatDelta(1, 1, 1, 1, 1, 1, 1, 1, 1);
    }
}
