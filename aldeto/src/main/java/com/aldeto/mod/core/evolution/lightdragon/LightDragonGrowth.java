/*
 * Computes per-level stat gains for each light dragon form as a StatDelta of nine values: HP, MP,
 * yellow SP, red SP, attack, defense, magic, resistance and speed. getGrowthDeltaInternal
 * dispatches by form: LIGHT_WYRM scales its base gains by a random factor, while
 * LIGHT_DRAGON_BYAKU uses fixed gains. Both forms add bonuses at levels that are multiples of
 * certain numbers. There are also fixed one-off deltas per form and a default delta of ones.
 */
package com.aldeto.mod.core.evolution.lightdragon;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

/**
 * 光竜（ライトドラゴン）の成長値を管理するクラス
 */
public class LightDragonGrowth extends RaceGrowth {

    // ========== 内部ロジック ==========

    private static double roll(double min, double max, Random rand) {
        // nextDouble is in [0,1), so the result lies in [min, max); e.g. a draw of 0.5 with 0.8
        // and 1.2 gives 1.0.
        return min + rand.nextDouble() * (max - min);
    }

    /**
     * Only the LIGHT_WYRM branch draws from rand.
     */
    public static StatDelta getGrowthDeltaInternal(LightDragonEvolution evolution, int level, Random rand) {
        return switch (evolution) {
            case LIGHT_WYRM -> getLightWyrmDelta(level, rand);
            case LIGHT_DRAGON_BYAKU -> getLightDragonByakuDelta(level, rand);
        };
    }

    // LIGHT_WYRM: 44/41/43/43/44/46/40/42/43
    private static StatDelta getLightWyrmDelta(int level, Random rand) {
        double baseHP = 44;
        double baseMP = 41;
        double baseSPYellow = 43;
        double baseSPRed = 43;
        double baseAttack = 44;
        double baseDefense = 46;
        double baseMagic = 40;
        double baseResistance = 42;
        double baseSpeed = 43;

        // The int cast truncates, so HP gain spans 35 (44×0.8=35.2) up to 52 (just under 52.8).
        int hpGain = (int) (baseHP * roll(0.8, 1.2, rand));
        int mpGain = (int) (baseMP * roll(0.8, 1.2, rand));
        int spYellowGain = (int) (baseSPYellow * roll(0.8, 1.2, rand));
        int spRedGain = (int) (baseSPRed * roll(0.8, 1.2, rand));
        int atkGain = (int) (baseAttack * roll(0.8, 1.2, rand));
        int defGain = (int) (baseDefense * roll(0.8, 1.2, rand));
        int magicGain = (int) (baseMagic * roll(0.8, 1.2, rand));
        int resGain = (int) (baseResistance * roll(0.8, 1.2, rand));
        int speedGain = (int) (baseSpeed * roll(0.8, 1.2, rand));

        // 4の倍数: 防御+3、抵抗+2
        if (level % 4 == 0) { defGain += 3; resGain += 2; }

        // 5の倍数: HP+2、攻撃+2
        if (level % 5 == 0) { hpGain += 2; atkGain += 2; }

        // Bonuses stack: at level 20, a multiple of both 4 and 5, defense gets +3, resistance +2,
        // HP +2 and attack +2.
        return new StatDelta(hpGain, mpGain, spYellowGain, spRedGain, atkGain, defGain, magicGain, resGain, speedGain);
    }

    // LIGHT_DRAGON_BYAKU: 56/55/56/56/55/55/54/54/54 (固定値)
    private static StatDelta getLightDragonByakuDelta(int level, Random rand) {
        // Level alone decides these gains; rand is never read.
        int defGain = 55;
        int resGain = 54;
        int hpGain = 56;
        int atkGain = 55;
        int spYellowGain = 56;
        int spRedGain = 56;
        int magicGain = 54;
        int speedGain = 54;
        int mpGain = 55;

        // 4の倍数: 防御+3、抵抗+2
        if (level % 4 == 0) { defGain += 3; resGain += 2; }

        // 5の倍数: HP+2、攻撃+2
        if (level % 5 == 0) { hpGain += 2; atkGain += 2; }

        // 3の倍数: SP（黄/赤）+2、速度+2
        if (level % 3 == 0) { spYellowGain += 2; spRedGain += 2; speedGain += 2; }

        // At level 60, a multiple of 3, 4 and 5, every bonus applies: HP 58, attack 57, defense
        // 58, resistance 56, SP 58/58 and speed 56, with MP 55 and magic 54 unchanged.
        return new StatDelta(hpGain, mpGain, spYellowGain, spRedGain, atkGain, defGain, magicGain, resGain, speedGain);
    }

    // ========== 1アップデルタ ==========

    public static StatDelta getDelta1(LightDragonEvolution evo) {
        return switch (evo) {
            case LIGHT_WYRM -> new StatDelta(328, 361, 324, 326, 364, 343, 367, 335, 329);
            // The sums resolve to HP 396, MP 481, yellow SP 455, red SP 443, attack 336, defense
            // 236 (327−91), magic 627, resistance 511 and speed 474.
            case LIGHT_DRAGON_BYAKU -> new StatDelta(344 + 52, 377 + 104, 340 + 115, 341 + 102, 322 + 14, 327 - 91, 367 + 260, 335 + 176, 329 + 145);
        };
    }

    // ========== デフォルトデルタ ==========

    protected static StatDelta getDefaultDelta(int level, Random rand) {
        // Level and rand are ignored; every stat gains exactly 1.
        return new StatDelta(1, 1, 1, 1, 1, 1, 1, 1, 1);
    }
}
