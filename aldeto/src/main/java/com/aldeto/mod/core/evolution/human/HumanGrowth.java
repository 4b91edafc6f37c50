/*
 * Computes per-level stat gains for humans from a fixed base per stat, coin-flip additions, and
 * bonuses that fire on level multiples or on random rolls. getHumanDelta picks the routine by
 * class id, and each routine builds a StatDelta in the order HP, MP, yellow SP, red SP, attack,
 * defense, magic, resistance, speed. getDelta1 instead gives a flat one-time boost. The order of
 * Random calls inside a routine fixes what a seeded Random yields, so reordering them changes
 * results for the same seed.
 */
package com.aldeto.mod.core.evolution.human;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class HumanGrowth extends RaceGrowth {
    /**
     * Matches the exact class ids used by HumanEvolution; any other string, including null,
     * "human" and "high_human", gets the default delta.
     */
    public static RaceGrowth.StatDelta getHumanDelta(int level, Random rand, String className) {
        if ("human_fighter".equals(className)) return getFighterDelta(level, rand);
        if ("human_ranger".equals(className)) return getRangerDelta(level, rand);
        if ("human_mage".equals(className)) return getMageDelta(level, rand);
        if ("human_tanker".equals(className)) return getTankerDelta(level, rand);
        return getDefaultHumanDelta(level, rand);
    }

    /**
     * HIGH_HUMAN gets 70 HP, 50 MP, 60 of each SP, 70 attack, 65 defense, 55 magic, 55 resistance
     * and 75 speed; every other form, and null, gets all zeros.
     */
    public static RaceGrowth.StatDelta getDelta1(HumanEvolution evo) {
        if (evo == HumanEvolution.HIGH_HUMAN) {
            return new RaceGrowth.StatDelta(70, 50, 60, 60, 70, 65, 55, 55, 75);
        }
        return new RaceGrowth.StatDelta(0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public static RaceGrowth.StatDelta getDefaultHumanDelta(int level, Random rand) {
        int hp = 3, mp = 1, spY = 3, spR = 3;
        int atk = 1, def = 1, mag = 0, res = 0, spd = 1;
        hp += rand.nextInt(2);
        spY += rand.nextInt(2);
        spR += rand.nextInt(2);
        mp += rand.nextInt(2);
        // One roll r drives all three bonuses below, with thresholds of 0.1, 0.15 and 0.2. An r of
        // 0.12 gives the magic and resistance bonus and the random pick but not the attack,
        // defense and speed bonus, while any r below 0.1 gives all three.
        float r = rand.nextFloat();
        atk += rand.nextInt(2);
        def += rand.nextInt(2);
        spd += rand.nextInt(2);
        if (r < 0.1f) { atk++; def++; spd++; }
        mag += rand.nextInt(2);
        res += rand.nextInt(2);
        if (level % 3 == 0 || r < 0.2f) { mag++; res++; }
        // p from 0 to 2 picks one package: attack and defense, HP and speed, or MP and magic.
        if (level % 5 == 0 || r < 0.15f) {
            int p = rand.nextInt(3);
            if (p == 0) { atk += 2; def += 2; }
            else if (p == 1) { hp += 2; spd += 1; }
            else { mp += 2; mag += 1; }
        }
        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    public static RaceGrowth.StatDelta getFighterDelta(int level, Random rand) {
        int hp = 3, mp = 1, spY = 2, spR = 2;
        int atk = 3, def = 1, mag = 0, res = 0, spd = 1;
        hp += rand.nextInt(2);
        spY += rand.nextInt(2);
        spR += rand.nextInt(2);
        // r is shared by the next two bonuses, so r below 0.2 triggers both; at level 15 both fire
        // from the level test alone, giving attack 3 + 2 + 3 = 8 before the independent rolls. MP
        // is never rolled here and stays 1.
        float r = rand.nextFloat();
        if (level % 3 == 0 || r < 0.3f) { atk += 2; hp += 2; }
        if (level % 5 == 0 || r < 0.2f) { atk += 3; hp += 3; def += 1; }
        if (rand.nextFloat() < 0.1f) { atk += 5; hp += 4; }
        if (rand.nextFloat() < 0.05f) { atk += 4; def += 3; }
        if (rand.nextFloat() < 0.1f) { mag += 1; res += 1; }
        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    public static RaceGrowth.StatDelta getRangerDelta(int level, Random rand) {
        int hp = 2, mp = 1, spY = 3, spR = 2;
        int atk = 2, def = 1, mag = 0, res = 0, spd = 3;
        hp += rand.nextInt(2);
        spY += rand.nextInt(2);
        spR += rand.nextInt(2);
        float r = rand.nextFloat();
        if (level % 3 == 0 || r < 0.3f) { spd += 2; atk += 1; }
        if (level % 5 == 0 || r < 0.2f) { spd += 3; atk += 2; spY += 2; }
        if (rand.nextFloat() < 0.1f) { spd += 5; atk += 3; }
        if (rand.nextFloat() < 0.05f) { spd += 4; spY += 3; }
        if (rand.nextFloat() < 0.1f) { mag += 1; res += 1; }
        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    public static RaceGrowth.StatDelta getMageDelta(int level, Random rand) {
        int hp = 2, mp = 3, spY = 2, spR = 2;
        int atk = 0, def = 0, mag = 3, res = 2, spd = 1;
        hp += rand.nextInt(2);
        spY += rand.nextInt(2);
        spR += rand.nextInt(2);
        // A level 15 Mage gets magic 3 + 3 + 4 = 10 and MP 3 + 2 + 3 = 8 before the rare rolls.
        float r = rand.nextFloat();
        if (level % 3 == 0 || r < 0.3f) { mag += 3; mp += 2; }
        if (level % 5 == 0 || r < 0.2f) { mag += 4; res += 3; mp += 3; }
        if (rand.nextFloat() < 0.1f) { mag += 6; mp += 5; }
        if (rand.nextFloat() < 0.05f) { mag += 8; mp += 4; res += 2; }
        if (rand.nextFloat() < 0.1f) { atk += 1; def += 1; }
        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    public static RaceGrowth.StatDelta getTankerDelta(int level, Random rand) {
        int hp = 4, mp = 1, spY = 2, spR = 2;
        int atk = 0, def = 2, mag = 0, res = 3, spd = 0;
        hp += rand.nextInt(2);
        spY += rand.nextInt(2);
        spR += rand.nextInt(2);
        // Speed and attack start at 0 and rise only through the final 10% roll, which adds one to
        // each.
        float r = rand.nextFloat();
        if (level % 3 == 0 || r < 0.3f) { hp += 3; def += 2; res += 2; }
        if (level % 5 == 0 || r < 0.2f) { hp += 4; res += 4; def += 3; }
        if (rand.nextFloat() < 0.1f) { hp += 6; def += 5; res += 5; }
        if (rand.nextFloat() < 0.05f) { hp += 8; def += 6; res += 6; }
        if (rand.nextFloat() < 0.1f) { mag += 1; spd += 1; atk += 1; }
        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    public static RaceGrowth.StatDelta getHighHumanDelta(int level, Random rand) {
        int hp = 9, mp = 7, spY = 8, spR = 8;
        int atk = 10, def = 10, mag = 7, res = 7, spd = 11;
        // On multiples of 4 the || skips rand.nextFloat(), so those levels draw one value fewer.
        // The pick adds 3 to 5 attack, 3 to 4 defense or 2 to 4 speed.
        if (level % 4 == 0 || rand.nextFloat() < 0.2f) {
            int p = rand.nextInt(3);
            if (p == 0) atk += 3 + rand.nextInt(3);
            else if (p == 1) def += 3 + rand.nextInt(2);
            else spd += 2 + rand.nextInt(3);
        }
        if (rand.nextFloat() < 0.1f) hp += 3 + rand.nextInt(3);
        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }
}
