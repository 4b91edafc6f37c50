/*
 * Computes the random per-level stat increase for a human, chosen by class id string. Each variant
 * starts from fixed base gains, draws one shared float, and adds bonuses when the age is divisible
 * by 3 or 5 or the float is low. The four class variants also roll two further independent
 * chances. All variants return a StatDelta whose arguments are in the order hp, mp, spYellow,
 * spRed, attack, defense, magic, resistance, speed.
 */
package com.aldeto.mod.core.evolution.human;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class HumanGrowth extends RaceGrowth {

    /**
     * The literal-first equals makes a null className safe; null or any unrecognized id falls
     * through to the default delta.
     */
    public static StatDelta getHumanDelta(int age, Random random, String className) {
        if ("human_fighter".equals(className)) {
            return getFighterDelta(age, random);
        }

        if ("human_ranger".equals(className)) {
            return getRangerDelta(age, random);
        }

        if ("human_mage".equals(className)) {
            return getMageDelta(age, random);
        }

        if ("human_tanker".equals(className)) {
            return getTankerDelta(age, random);
        }

        return getDefaultHumanDelta(age, random);
    }

    public static StatDelta getDefaultHumanDelta(int age, Random random) {
        int hp = 1;
        int mp = 1;
        int spYellow = 1;
        int spRed = 1;
        int attack = 1;
        int defense = 1;
        int magic = 0;
        int resistance = 0;
        int speed = 1;

        // One float drives both checks below: any r under 0.15 also passes the 0.2 test, so both
        // bonuses fire together.
        float r = random.nextFloat();

        // Ages such as 0, 15 or 30 pass both modulo tests, so both bonuses apply whatever r is.
        if (age % 3 == 0 || r < 0.2f) {
            magic += 1;
            resistance += 1;
        }

        if (age % 5 == 0 || r < 0.15f) {
            // This nextInt call happens only when the second bonus fires, so with a seeded Random
            // it shifts every later draw.
            int mainStat = random.nextInt(3);
            if (mainStat == 0) {
                attack += 2;
                defense += 2;
            } else if (mainStat == 1) {
                hp += 2;
                speed += 1;
            } else {
                mp += 2;
                magic += 1;
            }
        }

        // Example, age 15 with mainStat 0: attack 1+2=3, defense 3, magic 0+1=1, resistance 1, and
        // the other stats keep their base values.
        return new StatDelta(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }

    public static StatDelta getFighterDelta(int age, Random random) {
        int hp = 2;
        int mp = 1;
        int spYellow = 1;
        int spRed = 1;
        int attack = 2;
        int defense = 1;
        int magic = 0;
        int resistance = 0;
        int speed = 1;

        float r = random.nextFloat();

        // Attack and hp are this class's focus, so the threshold here is 0.3, higher than the
        // default delta's 0.2.
        if (age % 3 == 0 || r < 0.3f) {
            attack += 2;
            hp += 2;
        }

        if (age % 5 == 0 || r < 0.2f) {
            attack += 3;
            hp += 3;
            defense += 1;
        }

        // Each rare roll draws its own float, so it is independent of r and of the other rare
        // roll.
        if (random.nextFloat() < 0.10f) {
            attack += 5;
            hp += 4;
        }

        if (random.nextFloat() < 0.05f) {
            attack += 4;
            defense += 3;
        }

        // Example, age 15 with both rare rolls hitting: hp 2+2+3+4=11, attack 2+2+3+5+4=16,
        // defense 1+1+3=5.
        return new StatDelta(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }

    public static StatDelta getRangerDelta(int age, Random random) {
        int hp = 1;
        int mp = 1;
        int spYellow = 2;
        int spRed = 1;
        int attack = 2;
        int defense = 1;
        int magic = 0;
        int resistance = 0;
        int speed = 2;

        float r = random.nextFloat();

        if (age % 3 == 0 || r < 0.3f) {
            speed += 2;
            attack += 1;
        }

        // Age 10 passes this test but not the modulo 3 test, so without a low r only this bonus
        // adds speed 3, attack 2 and spYellow 2.
        if (age % 5 == 0 || r < 0.2f) {
            speed += 3;
            attack += 2;
            spYellow += 2;
        }

        if (random.nextFloat() < 0.10f) {
            speed += 5;
            attack += 3;
        }

        if (random.nextFloat() < 0.05f) {
            speed += 4;
            spYellow += 3;
        }

        return new StatDelta(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }

    public static StatDelta getMageDelta(int age, Random random) {
        int hp = 1;
        int mp = 3;
        int spYellow = 1;
        int spRed = 1;
        // Attack and defense are never raised in this method, so a mage's delta always has 0 for
        // both.
        int attack = 0;
        int defense = 0;
        int magic = 3;
        int resistance = 2;
        int speed = 1;

        float r = random.nextFloat();

        if (age % 3 == 0 || r < 0.3f) {
            magic += 3;
            mp += 2;
        }

        if (age % 5 == 0 || r < 0.2f) {
            magic += 4;
            resistance += 3;
            mp += 3;
        }

        if (random.nextFloat() < 0.10f) {
            magic += 6;
            mp += 5;
        }

        if (random.nextFloat() < 0.05f) {
            magic += 8;
            mp += 4;
            resistance += 2;
        }

        return new StatDelta(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }

    public static StatDelta getTankerDelta(int age, Random random) {
        int hp = 3;
        int mp = 1;
        int spYellow = 1;
        int spRed = 1;
        // Attack and speed stay at 0 in every branch, so all of a tanker's growth goes into hp,
        // defense and resistance.
        int attack = 0;
        int defense = 2;
        int magic = 0;
        int resistance = 3;
        int speed = 0;

        float r = random.nextFloat();

        if (age % 3 == 0 || r < 0.3f) {
            hp += 3;
            defense += 2;
            resistance += 2;
        }

        if (age % 5 == 0 || r < 0.2f) {
            hp += 4;
            resistance += 4;
            defense += 3;
        }

        if (random.nextFloat() < 0.10f) {
            hp += 6;
            defense += 5;
            resistance += 5;
        }

        if (random.nextFloat() < 0.05f) {
            hp += 8;
            defense += 6;
            resistance += 6;
        }

        return new StatDelta(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
}
