/*
 * Rolls vampire stat gains, one small set per level and one large set per call to getDelta1, and
 * returns them as StatDelta values from the inherited RaceGrowth types.
 */
package com.aldeto.mod.core.evolution.vampire;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class VampireGrowth extends RaceGrowth {

    public static StatDelta getVampireDelta(int level, Random rand) {
        // Base gains for Vampire, with magic stats slightly higher
        int hp = 6, mp = 6, spY = 6, spR = 6;
        int atk = 2, def = 2, mag = 3, res = 3, spd = 2;

        // HP / SP based on some randomness
        hp += rand.nextInt(2); // +0-1
        spY += rand.nextInt(2);
        spR += rand.nextInt(2);
        mp += rand.nextInt(2);

        // Attack/defense/speed
        float r = rand.nextFloat();
        atk += rand.nextInt(2);
        def += rand.nextInt(2);
        spd += rand.nextInt(2);
        // The single float r drives all three bonus checks, so they overlap: r = 0.05 passes r <
        // 0.1, r < 0.15 and r < 0.2, adding +1 attack, defense and speed, +2 magic and resistance,
        // and one milestone package.
        if (r < 0.1f) {
            atk += 1; def += 1; spd += 1;
        }

        // Magic & resistance for Vampire
        mag += rand.nextInt(2);
        res += rand.nextInt(2);

        // Level-based milestone effects
        if (level % 3 == 0 || r < 0.2f) { mag += 2; res += 2; }
        // Level multiples fire whatever r is: level 15 passes both the % 3 and the % 5 tests, and
        // so does level 0. roll is 0, 1 or 2 and picks exactly one package.
        if (level % 5 == 0 || r < 0.15f) {
            int roll = rand.nextInt(3);
            if (roll == 0) { atk += 2; def += 2; }
            else if (roll == 1) { hp += 2; spd += 1; }
            else { mp += 2; mag += 2; }
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    public static StatDelta getDelta1(VampireEvolution evo) {
        // A fresh unseeded Random is made on each call, so results cannot be reproduced from a
        // seed supplied by the caller.
        Random rand = new Random();
        int hp = 20 + rand.nextInt(21); // 20-40
        int mp = 30 + rand.nextInt(21); // 30-50
        int spY = 20 + rand.nextInt(21); // 20-40
        int spR = 20 + rand.nextInt(21); // 20-40
        int atk = 20 + rand.nextInt(21); // 20-40
        int def = 20 + rand.nextInt(21); // 20-40
        int mag = 30 + rand.nextInt(21); // 30-50
        int res = 30 + rand.nextInt(21); // 30-50
        int spd = 20 + rand.nextInt(21); // 20-40
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }
}
