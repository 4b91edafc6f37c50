/*
 * Rolls the stat gain for one level of a monkey form. Each stat is a fixed base plus random
 * bonuses, and the result is returned as a RaceGrowth.StatDelta. The level argument is passed
 * along but does not change the roll.
 */
package com.aldeto.mod.core.evolution.monkey;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class MonkeyGrowth extends RaceGrowth {

    public static RaceGrowth.StatDelta getGrowthDeltaInternal(MonkeyEvolution monkeyEvolution, int level, Random rand) {
        return switch (monkeyEvolution) {
            case ANOGRATCH -> getAnogratchDelta(level, rand);
        };
    }

    private static RaceGrowth.StatDelta getAnogratchDelta(int level, Random rand) {
        // 基础值
        int hp = 3, mp = 1, spY = 3, spR = 3, atk = 1, def = 1, mag = 0, res = 0, spd = 1;

        // 随机加成 (0~1/级)
        hp  += rand.nextInt(2);
        mp  += rand.nextInt(2);
        spY += rand.nextInt(2);
        spR += rand.nextInt(2);

        // One shared roll drives all three 10% bonuses, so attack, defense and speed get their
        // extra point together or not at all. Attack therefore ranges from 1 to 3, for example 1 +
        // 1 + 1 when r < 0.1 and nextInt gives 1.
        float r = rand.nextFloat();
        // 10% 概率攻击、防御、速度各额外 +1
        if (r < 0.1F) {atk++;}
        atk += rand.nextInt(2);
        if (r < 0.1F) {def++;}
        def += rand.nextInt(2);
        if (r < 0.1F) {spd++;}
        spd += rand.nextInt(2);

        mag += rand.nextInt(2);
        res += rand.nextInt(2);

        return new RaceGrowth.StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }
}
