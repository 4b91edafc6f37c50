/*
 * Computes how much each stat grows on a level-up for every snail evolution form, and applies that
 * growth to a player's data. applyLevelUpBonus reads the current evolution and level, gets a
 * StatDelta from getGrowthDelta in the parent class, and adds each of the nine components to the
 * matching raw stat. getGrowthDeltaInternal picks one private formula per form. Lower forms use
 * fixed integers plus a chance-based or level-multiple bonus, while the top forms scale base
 * values by random factors from roll. Each formula draws from the caller's Random in a fixed
 * order, so a seeded Random gives repeatable deltas.
 */
package com.aldeto.mod.core.evolution.snail;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

/**
 * 蜗牛族成长系统 - 所有进化形态
 */
public class SnailGrowth extends RaceGrowth {

    /**
     * Adds the delta onto each raw stat and writes it back. The setters pair one to one with the
     * StatDelta accessors, so a new stat needs a new component both here and in every formula
     * below.
     */
    public static void applyLevelUpBonus(PlayerSpiderData data) {
        Evolution evo = data.getCurrentEvolution();
        StatDelta delta = getGrowthDelta(evo, data.getLevel());

        data.setMaxHP(data.getRawMaxHP() + delta.hp());
        data.setMaxMP(data.getRawMaxMP() + delta.mp());
        data.setMaxSPYellow(data.getRawMaxSPYellow() + delta.spY());
        data.setMaxSPRed(data.getRawMaxSPRed() + delta.spR());
        data.setAttack(data.getRawAttack() + delta.atk());
        data.setDefense(data.getRawDefense() + delta.def());
        data.setMagic(data.getRawMagic() + delta.mag());
        data.setResistance(data.getRawResistance() + delta.res());
        data.setSpeed(data.getRawSpeed() + delta.spd());
    }

    /**
     * Dispatches on the form. Any SnailEvolution constant not listed falls to the default delta of
     * 1 per stat, and a null form makes the enum switch throw NullPointerException. The Random is
     * passed on unchanged, so draws happen only inside the chosen formula.
     */
    public static StatDelta getGrowthDeltaInternal(SnailEvolution snailEvolution, int level, Random rand) {
        StatDelta delta = switch (snailEvolution) {
            case SMALL_LESSER_SNAIL -> getSmallLesserSnailDelta(level, rand);
            case SMALL_GREEN_SNAIL -> getSmallGreenSnailDelta(level, rand);
            case GREEN_SNAIL -> getGreenSnailDelta(level, rand);
            case IRON_SHELL_SNAIL -> getIronShellSnailDelta(level, rand);
            case FORTRESS_SNAIL -> getFortressSnailDelta(level, rand);
            case GAIA_CARAPACE -> getGaiaCarapaceDelta(level, rand);
            case MAIDEN_CORN_SNAIL -> getMaidenCornSnailDelta(level, rand);
            case HARVEST_BARONESS -> getHarvestBaronessDelta(level, rand);
            case CORN_MAID_VALKYRIE -> getCornMaidValkyrieDelta(level, rand);
            case SCALED_SLIME_SNAIL -> getScaledSlimeSnailDelta(level, rand);
            case GREATER_SCALED_SNAIL -> getGreaterScaledSnailDelta(level, rand);
            case ARCH_SCALED_SNAIL -> getArchScaledSnailDelta(level, rand);
            case CORN_CARAPACE_PRINCESS -> getCornCarapacePrincessDelta(level, rand);
            default -> getDefaultDelta(level);
        };
        return delta;
    }

    /**
     * Returns a uniform factor in [min, max) because nextDouble lies in [0, 1). For example,
     * roll(0.90, 1.20) with a draw of 0.5 gives 0.90 + 0.5 * 0.30 = 1.05.
     */
    private static double roll(double min, double max, Random rand) {
        return min + rand.nextDouble() * (max - min);
    }

    // 默认方法（兜底）
    private static StatDelta getDefaultDelta(int level) {
        // Ignores level and consumes no random draw, giving +1 to every stat including speed.
        return new StatDelta(1, 1, 1, 1, 1, 1, 1, 1, 1);
    }

    // ==================== 初级蜗牛系 ====================
    // 定位：超慢但极厚的防御型肉盾。

    private static StatDelta getSmallLesserSnailDelta(int level, Random rand) {
        // 基础极低，主要靠物防堆叠。速度极慢(+0)。
        int hp = 2;
        int mp = 1;
        int spY = 1;
        int spR = 1;
        int atk = 1;
        int def = 3; // 因为硬壳，物防成长满分3
        int mag = 0;
        int res = 1;
        int spd = 0; // 极度缓慢

        // 20%概率强化防御
        if (rand.nextFloat() < 0.2f) {
            // A float draw below 0.2 happens about one time in five, raising this level's defense
            // gain from 3 to 5.
            def += 2;
        }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    private static StatDelta getSmallGreenSnailDelta(int level, Random rand) {
        int hp = 4;
        int mp = 3;
        int spY = 3;
        int spR = 3;
        int atk = 2;
        int def = 5;
        int mag = 2;
        int res = 3;
        int spd = 1; // 速度仍然极低

        // 每3级额外提升HP和物防
        if (level % 3 == 0) {
            // The bonus hits when level is a multiple of 3 (3, 6, 9 and so on), so HP gain becomes
            // 6 and defense gain 7 on those levels. Java's remainder is also 0 for level 0 and for
            // negative multiples.
            hp += 2;
            def += 2;
        }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ==================== 中级蜗牛系 ====================
    // 定位：引入随机成长机制。

    private static StatDelta getGreenSnailDelta(int level, Random rand) {
        int hp = 10;
        int mp = 8;
        int spY = 8;
        int spR = 8;
        int atk = 6;
        int def = 14;  // 依然偏高
        int mag = 6;
        int res = 9;
        int spd = 2;   // 稍微快一点了

        // 15%概率提升物防
        if (rand.nextFloat() < 0.15f) {
            // About 15% of level-ups raise the defense gain from 14 to 18.
            def += 4;
        }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    private static StatDelta getIronShellSnailDelta(int level, Random rand) {
        int hp = 25;
        int mp = 10;
        int spY = 12;
        int spR = 15;
        int atk = 10;
        int def = 35;
        int mag = 5;
        int res = 18;
        int spd = 1;

        // 每4级额外提升物防和HP
        if (level % 4 == 0) {
            // On levels divisible by 4 (4, 8, 12 and so on), the defense gain goes from 35 to 43
            // and the HP gain from 25 to 30.
            def += 8;
            hp += 5;
        }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ==================== 高级蜗牛系 ====================

    private static StatDelta getFortressSnailDelta(int level, Random rand) {
        // 对物理肉搏的铜墙铁壁
        int hp = 55;
        int mp = 20;
        int spY = 25;
        int spR = 30;
        int atk = 20;
        int def = 75;
        int mag = 10;
        int res = 45;
        int spd = 1;

        // 25%概率额外提升物防和HP
        if (rand.nextFloat() < 0.25f) {
            // One draw decides both bonuses together, so defense and HP either both rise (to 90
            // and 65) or neither does.
            def += 15;
            hp += 10;
        }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    private static StatDelta getGaiaCarapaceDelta(int level, Random rand) {
        // HP：120，MP：40，SP：50/60，物攻：45，物防：170，魔攻：30，魔抗：95，速度：2
        double hpBase = 120.0;
        double mpBase = 40.0;
        double atkBase = 45.0;
        double defBase = 170.0;
        double magBase = 30.0;
        double resBase = 95.0;
        double spdBase = 2.0;

        // Each (int) cast truncates toward zero after scaling. For example, 120 * 1.05 = 126.0
        // gives hp 126, and because roll never reaches 1.20, hp stays between 108 and 143.
        int hp = (int) (hpBase * roll(0.90, 1.20, rand));
        int mp = (int) (mpBase * roll(0.85, 1.15, rand));
        // SP gains are fixed here and take no random factor, unlike most stats in this formula.
        int spY = 50;
        int spR = 60;
        int atk = (int) (atkBase * roll(0.85, 1.15, rand));
        // 超高物防
        int def = (int) (defBase * roll(1.00, 1.30, rand));
        int mag = (int) (magBase * roll(0.90, 1.10, rand));
        int res = (int) (resBase * roll(0.95, 1.20, rand));
        // spdBase is cast directly without a roll, so speed always grows by exactly 2 for this
        // form.
        int spd = (int) spdBase;

        // This chance check draws after the six roll calls, so reordering the rolls above changes
        // which random value each stat gets under a seeded Random. A 5% hit adds 40 defense and 30
        // HP.
        if (rand.nextFloat() < 0.05f) {
            // 闪亮的蜗牛
            def += 40;
            hp += 30;
        }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ==================== 初级玉米蜗牛系 ====================
    // 定位：法系入门，高MP低HP的脆皮法系。

    private static StatDelta getMaidenCornSnailDelta(int level, Random rand) {
        int hp = 16;
        int mp = 25;      // 魔系的生命线
        int spY = 15;
        int spR = 15;
        int atk = 14;
        int def = 18;     // 比绿蜗牛高一点
        int mag = 22;     // 核心输出属性
        int res = 20;     // 稍高
        int spd = 8;      // 比绿蜗牛快一点，但仍然偏慢

        // 每3级强化魔攻和MP
        if (level % 3 == 0) {
            // On multiples of 3, the magic gain becomes 27 and the MP gain 29.
            mag += 5;
            mp += 4;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ==================== 中级玉米蜗牛系 ====================

    private static StatDelta getHarvestBaronessDelta(int level, Random rand) {
        int hp = 35;
        int mp = 60;      // MP依然很高
        int spY = 30;
        int spR = 30;
        int atk = 32;     // 物攻比上一阶段高
        int def = 38;     // 比上一阶段明显高，仍是脆皮
        int mag = 55;     // 魔法依然是主力
        int res = 48;
        int spd = 14;

        // 20%概率额外提升魔攻和MP
        if (rand.nextFloat() < 0.20f) {
            // A single 20% draw lifts the magic gain to 67 and the MP gain to 70 together.
            mag += 12;
            mp += 10;
        }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ==================== 高级玉米蜗牛系 ====================
    // 定位：神域级法系输出，伤害巅峰。

    private static StatDelta getCornMaidValkyrieDelta(int level, Random rand) {
        // HP：75，MP：130，SP：45/45，物攻：70，物防：75，魔攻：120，魔抗：100，速度：35
        double hpBase = 75.0;
        double mpBase = 130.0;
        double atkBase = 70.0;
        double defBase = 75.0;
        double magBase = 120.0;
        double resBase = 100.0;
        double spdBase = 35.0;

        // Uses the same scale-and-truncate pattern as the Gaia formula. Magic's roll starts at
        // 1.00, so its gain is never below 120 before the level bonus.
        int hp = (int) (hpBase * roll(0.90, 1.15, rand));
        int mp = (int) (mpBase * roll(0.95, 1.25, rand)); // 富裕成长
        int spY = 45;
        int spR = 45;
        int atk = (int) (atkBase * roll(0.90, 1.15, rand));
        int def = (int) (defBase * roll(0.90, 1.15, rand));
        int mag = (int) (magBase * roll(1.00, 1.25, rand));
        int res = (int) (resBase * roll(0.95, 1.20, rand));
        int spd = (int) (spdBase * roll(0.90, 1.15, rand));

        // The level check comes after all random draws and adds on top of the rolled values. For
        // example, a magic factor of 1.10 gives 132, which becomes 147 at level 10, with attack
        // also getting +10.
        if (level % 5 == 0) {
            mag += 15;
            atk += 10;
        }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ==================== 初级鳞甲蜗牛系 ====================
    // 定位：速度系入门，速度极快但脆皮。

    private static StatDelta getScaledSlimeSnailDelta(int level, Random rand) {
        int hp = 15;      // 很低的血量
        int mp = 12;      // 低魔系
        int spY = 22;
        int spR = 20;
        int atk = 18;     // 攻击还不错
        int def = 14;     // 脆皮
        int mag = 10;     // 魔攻一般
        int res = 12;     // 魔抗也很低
        int spd = 24;     // 速度极快

        // 22%概率额外提升速度
        if (rand.nextFloat() < 0.22f) {
            // Roughly 22% of level-ups raise the speed gain from 24 to 30.
            spd += 6;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ==================== 中级鳞甲蜗牛系 ====================
    // 定位：速度系核心。

    private static StatDelta getGreaterScaledSnailDelta(int level, Random rand) {
        int hp = 32;
        int mp = 25;
        int spY = 45;
        int spR = 40;
        int atk = 42;
        int def = 30;
        int mag = 20;
        int res = 26;
        int spd = 55;     // 速度明显提升

        // 每4级额外提升速度和物攻
        if (level % 4 == 0) {
            // On levels divisible by 4, the speed gain becomes 67 and the attack gain 48.
            spd += 12;
            atk += 6;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ==================== 高级鳞甲蜗牛系 ====================
    // 定位：速度巅峰，乘算上限极高。

    private static StatDelta getArchScaledSnailDelta(int level, Random rand) {
        // HP：65，MP：50，SP：70/70，物攻：90，物防：60，魔攻：45，魔抗：55，速度：115
        double hpBase = 65.0;
        double mpBase = 50.0;
        double atkBase = 90.0;
        double defBase = 60.0;
        double magBase = 45.0;
        double resBase = 55.0;
        double spdBase = 115.0;

        int hp = (int) (hpBase * roll(0.85, 1.15, rand));
        int mp = (int) (mpBase * roll(0.85, 1.15, rand));
        int spY = 70;
        int spR = 70;
        int atk = (int) (atkBase * roll(0.90, 1.20, rand)); // 输出比上阶还高
        int def = (int) (defBase * roll(0.85, 1.10, rand));
        int mag = (int) (magBase * roll(0.85, 1.15, rand));
        int res = (int) (resBase * roll(0.85, 1.15, rand));
        // Speed's factor starts at 1.00, so its gain ranges from 115 up to 149 before the chance
        // bonus.
        int spd = (int) (spdBase * roll(1.00, 1.30, rand));

        if (rand.nextFloat() < 0.15f) {
            // A 15% draw adds 25 more speed on top of the rolled value.
            spd += 25;
        }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ==================== 玉米甲壳公主系 ====================
    // 定位：极度恐怖的全能型肉盾法系，各项数值均衡极高。

    private static StatDelta getCornCarapacePrincessDelta(int level, Random rand) {
        // 数值觉醒：血量/魔力/魔攻/魔抗表现极佳
        // HP：135，MP：145，SP：85/85，物攻：110，物防：140，魔攻：150，魔抗：140，速度：95
        double hpBase = 135.0;
        double mpBase = 145.0;
        double spBase = 85.0;
        double atkBase = 110.0;
        double defBase = 140.0;
        double magBase = 150.0;
        double resBase = 140.0;
        double spdBase = 95.0;

        int hp = (int) (hpBase * roll(0.90, 1.20, rand));
        int mp = (int) (mpBase * roll(0.95, 1.25, rand));
        // Yellow and red SP each take their own roll from the shared spBase, so the two gains
        // usually differ.
        int spY = (int) (spBase * roll(0.90, 1.15, rand));
        int spR = (int) (spBase * roll(0.90, 1.15, rand));
        int atk = (int) (atkBase * roll(0.90, 1.20, rand));
        int def = (int) (defBase * roll(0.95, 1.25, rand));
        int mag = (int) (magBase * roll(1.00, 1.30, rand));
        int res = (int) (resBase * roll(0.95, 1.25, rand));
        int spd = (int) (spdBase * roll(0.90, 1.20, rand));

        // 15%概率大觉醒，同时提升魔攻、物防和MP
        if (rand.nextFloat() < 0.15f) {
            // nextInt(20) returns 0 to 19, so the spike is 30 to 49, and the same amount goes to
            // magic, defense and MP.
            int divineSpike = 30 + rand.nextInt(20);
            mag += divineSpike;
            def += divineSpike;
            mp += divineSpike;
        }

        // 至尊破限 (3%)
        if (rand.nextFloat() < 0.03f) {
            // This 3% check is independent of the one above, so both can apply on one level-up.
            // Magic can then reach 194 + 49 + 80 = 323.
            hp += 80;
            def += 80;
            mag += 80;
            spd += 50;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }
}
