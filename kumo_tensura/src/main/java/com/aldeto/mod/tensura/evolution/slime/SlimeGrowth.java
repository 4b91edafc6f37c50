/*
 * Computes the random stat gains a slime-line monster gets per level, plus fixed one-off bonuses
 * for evolving. getGrowthDeltaInternal picks one of four per-form methods by SlimeEvolution. Each
 * of those scales base values by factors drawn from the passed Random, truncates them to ints,
 * then adds level-based and chance-based extras. getDelta1 maps a form to its evolution bonus, and
 * SLIME gets an all-zero delta.
 */
package com.aldeto.mod.tensura.evolution.slime;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class SlimeGrowth extends RaceGrowth {
    /**
     * Uniform draw in [min, max), since nextDouble is in [0, 1); for example, roll(0.7, 1.3) with
     * a draw of 0.5 gives 1.0.
     */
    private static double roll(double min, double max, Random rand) {
        return min + rand.nextDouble() * (max - min);
    }

    /**
     * Each roll consumes one value from rand in a fixed order, so a seeded Random reproduces the
     * same delta, and reordering these lines changes the results.
     */
    public static StatDelta getSlimeDelta(int level, Random rand) {
        // HP 2.5, MP 3.0, Spirit 2.5
        double hpBase = 2.5, mpBase = 3.0, spBase = 2.5;
        // Atk 0.8, Def 0.8
        double atkBase = 0.8, defBase = 0.8;
        // Mag 1.2, Res 1.2
        double magBase = 1.2, resBase = 1.2;
        // Spd 1.5
        double spdBase = 1.5;

        // The int cast truncates: 2.5 times a factor in [0.7, 1.3) spans 1.75 to just under 3.25,
        // so hp comes out as 1, 2 or 3.
        int hp = (int)(hpBase * roll(0.7, 1.3, rand));
        int mp = (int)(mpBase * roll(0.7, 1.3, rand));
        int spY = (int)(spBase * roll(0.7, 1.3, rand));
        // Both spirit fields share one roll, so they always grow by the same amount.
        int spR = spY;

        // 0.8 times [0.6, 1.4) is 0.48 to under 1.12, so atk and def each gain only 0 or 1 per
        // level.
        int atk = (int)(atkBase * roll(0.6, 1.4, rand));
        int def = (int)(defBase * roll(0.6, 1.4, rand));
        int mag = (int)(magBase * roll(0.7, 1.3, rand));
        int res = (int)(resBase * roll(0.7, 1.3, rand));

        int spd = (int)(spdBase * roll(0.7, 1.3, rand));

        // 每3级略带提升
        if (level % 3 == 0) { hp += 1; mp += 1; }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    public static StatDelta getMassiveSlimeDelta(int level, Random rand) {
        double hpBase = 4.0, mpBase = 5.0, spBase = 4.0;
        double atkBase = 2.0, defBase = 2.0;
        double magBase = 3.5, resBase = 3.5;
        double spdBase = 2.5;

        int hp = (int)(hpBase * roll(0.75, 1.25, rand));
        int mp = (int)(mpBase * roll(0.75, 1.25, rand));
        int spY = (int)(spBase * roll(0.75, 1.25, rand));
        int spR = spY;

        int atk = (int)(atkBase * roll(0.7, 1.3, rand));
        int def = (int)(defBase * roll(0.7, 1.3, rand));
        int mag = (int)(magBase * roll(0.75, 1.25, rand));
        int res = (int)(resBase * roll(0.75, 1.25, rand));

        int spd = (int)(spdBase * roll(0.75, 1.25, rand));

        // 每升4级，大型史莱姆获得法术强度和魔法抗性
        if (level % 4 == 0) {
            mag += 1;  // 每4级 魔法+1
            res += 1;  // 每4级 魔抗+1
            mp += 2;   // 每4级 魔力+2
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    public static StatDelta getDevilSlimeDelta(int level, Random rand) {
        double hpBase = 10.0, mpBase = 12.0, spBase = 10.0;
        double atkBase = 7.0, defBase = 7.0;
        double magBase = 10.0, resBase = 10.0;
        double spdBase = 8.0;

        int hp = (int)(hpBase * roll(0.8, 1.2, rand));
        int mp = (int)(mpBase * roll(0.8, 1.2, rand));
        int spY = (int)(spBase * roll(0.8, 1.2, rand));
        int spR = spY;

        int atk = (int)(atkBase * roll(0.8, 1.2, rand));
        int def = (int)(defBase * roll(0.8, 1.2, rand));
        int mag = (int)(magBase * roll(0.85, 1.15, rand));
        int res = (int)(resBase * roll(0.85, 1.15, rand));

        int spd = (int)(spdBase * roll(0.8, 1.2, rand));

        // 每升5级，额外提升生命、魔力与法术能力
        if (level % 5 == 0) {
            // Level 0 also passes level % 5 == 0, as do 5, 10, 15 and so on.
            hp += 3; mp += 5; mag += 3; res += 3;
        }

        // Drawn after all rolls and the level check, so with probability 0.12 a further +5 lands
        // on mag and res, independent of level.
        if (rand.nextFloat() < 0.12f) {
            mag += 5; res += 5;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    public static StatDelta getLordSlimeDelta(int level, Random rand) {
        double hpBase = 35.0, mpBase = 40.0, spBase = 35.0;
        double atkBase = 30.0, defBase = 30.0;
        double magBase = 40.0, resBase = 40.0;
        double spdBase = 30.0;

        int hp = (int)(hpBase * roll(0.85, 1.15, rand));
        int mp = (int)(mpBase * roll(0.85, 1.15, rand));
        int spY = (int)(spBase * roll(0.85, 1.15, rand));
        int spR = spY;

        int atk = (int)(atkBase * roll(0.8, 1.2, rand));
        int def = (int)(defBase * roll(0.8, 1.2, rand));
        int mag = (int)(magBase * roll(0.9, 1.1, rand));
        int res = (int)(resBase * roll(0.9, 1.1, rand));

        int spd = (int)(spdBase * roll(0.8, 1.2, rand));

        // 每升5级，大幅提升生命、魔力与法术能力
        if (level % 5 == 0) {
            hp += 15; mp += 20; mag += 15; res += 15;
        }

        // The two chance checks use separate draws, so both can hit on the same level: 10% for +20
        // mag and res, and 3% for a bonus on every stat except the spirit pair.
        if (rand.nextFloat() < 0.1f) { mag += 20; res += 20; }

        if (rand.nextFloat() < 0.03f) {
            hp += 30; mp += 30; atk += 20; def += 20;
            mag += 30; res += 30; spd += 20;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /**
     * The switch has no default branch, which compiles only because these four cases cover every
     * SlimeEvolution constant; a null argument throws NullPointerException before any roll is
     * made.
     */
    public static StatDelta getGrowthDeltaInternal(SlimeEvolution slimeEvolution, int level, Random rand) {
        return switch (slimeEvolution) {
            case SLIME -> getSlimeDelta(level, rand);
            case MASSIVE_SLIME -> getMassiveSlimeDelta(level, rand);
            case DEVIL_SLIME -> getDevilSlimeDelta(level, rand);
            case LORD_SLIME -> getLordSlimeDelta(level, rand);
        };
    }

    /* ==================== 进化奖励 (Evolution Bonus) ==================== */

    public static StatDelta SlimeDelta1() { return new StatDelta(4, 5, 4, 4, 1, 1, 2, 2, 3); }
    /**
     * These bonus methods each return a new StatDelta with fixed values, in the same field order
     * as the growth methods: hp, mp, both spirit fields, atk, def, mag, res, spd.
     */
    public static StatDelta MassiveSlimeDelta1() { return new StatDelta(6, 8, 6, 6, 3, 3, 5, 5, 4); }
    public static StatDelta DevilSlimeDelta1() { return new StatDelta(15, 18, 15, 15, 11, 11, 15, 15, 12); }
    public static StatDelta LordSlimeDelta1() { return new StatDelta(53, 60, 53, 53, 45, 45, 60, 60, 45); }

    /**
     * For LORD_SLIME, the returned delta carries 53 hp, 60 mp and 60 each of mag and res.
     */
    public static StatDelta getDelta1(SlimeEvolution evo) {
        return switch (evo) {
            case SLIME -> new StatDelta(0, 0, 0, 0, 0, 0, 0, 0, 0); // 初始形态无进化奖励
            case MASSIVE_SLIME -> MassiveSlimeDelta1();
            case DEVIL_SLIME -> DevilSlimeDelta1();
            case LORD_SLIME -> LordSlimeDelta1();
        };
    }
}
