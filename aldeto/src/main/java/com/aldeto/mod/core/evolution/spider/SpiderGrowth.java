/*
 * Computes per-level stat gains for spider evolution stages and for villagers, and adds them onto
 * the holders' stats. Each stage's helper builds a StatDelta of nine values, in the order HP, MP,
 * yellow SP, red SP, attack, defense, magic, resistance and speed. The values mix fixed bases,
 * level rules (modulo tests, thresholds, capped scale factors) and draws from a Random the caller
 * passes in. getGrowthDeltaInternal picks the helper by stage. The apply methods read the current
 * values and write back sums, so calling one twice for the same level grants the gain twice.
 */
package com.aldeto.mod.core.evolution.spider;

import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class SpiderGrowth extends RaceGrowth {

    /**
     * Uses whatever evolution and level the data holds at call time, then adds each of the nine
     * delta components to the matching raw value through its setter.
     */
    public static void applyLevelUpBonus(PlayerSpiderData data)
    {
        Evolution ev = data.getCurrentEvolution();
        int lv_spider = data.getLevel();

        // The delta depends on the stage and level read above; it is applied unchanged, with no
        // clamping or scaling here.
        StatDelta delta = getGrowthDelta(ev, lv_spider);

        // Apply to PlayerSpiderData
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
     * 针对 VillagerCapability 的成长逻辑（以等级为种子的伪随机）
     */
    public static void applyLevelUpBonusForVillager(VillagerCapability.VillagerData data) {
        // 使用等级作为种子，同一个等级产生的数值一致
        Random deterministicRand = new Random((long) data.getLevel() * 31);

        // Seeding with level times 31 makes every draw repeatable, so any villager at level 6
        // (seed 186) gets the same delta. The result therefore depends on how many draws
        // getHumanDelta makes and in what order; reordering them changes the gains at every level.
        StatDelta delta = getHumanDelta(data.getLevel(), deterministicRand);

        // 应用到目标数据
        data.setMaxHP(data.getMaxHP() + delta.hp());
        data.setMaxMP(data.getMaxMP() + delta.mp());
        data.setSpYellow(data.getSpYellow() + delta.spY());
        data.setSpRed(data.getSpRed() + delta.spR());

        data.setAttack(data.getAttack() + delta.atk());
        data.setDefense(data.getDefense() + delta.def());
        data.setMagic(data.getMagic() + delta.mag());
        data.setResistance(data.getResistance() + delta.res());
        data.setSpeed(data.getRawSpeed() + delta.spd());
    }

    /**
     * 核心逻辑：根据种族阶级返回属性增量
     */
    public static StatDelta getGrowthDeltaInternal(SpiderEvolution evolution, int level, Random rand) {
        // Passes the caller's Random straight to the chosen helper; a stage not listed gets the
        // default +1 on every stat, and that path makes no draws.
        return switch (evolution) {
            case SMALL_LESSER_TARATECT      -> getSmallLesserTaratectDelta(level, rand);
            case SMALL_TARATECT       -> getSmallTaratectDelta(level, rand);
            case LESSER_TARATECT            -> getLesserTaratectDelta(level, rand);
            case LESSER_POISON_TARATECT            -> getLesserPoisonTaratectDelta(level, rand);

            case SMALL_POISON_TARATECT          -> getSmallPoisonTaratectDelta(level, rand);
            case TARATECT                   -> getTaratectDelta(level, rand);

            case ZOA_ELE                    -> getZoaEleDelta(level, rand);
            case POISON_TARATECT            -> getPoisonTaratectDelta(level, rand);
            case GREAT_TARATECT             -> getGreatTaratectDelta(level, rand);
            case GREAT_POISON_TARATECT      -> getGreatPoisonTaratectDelta(level, rand);

            case ORTHOCADINAHT              -> getOrthocadinahtDelta(level, rand);
            case EDE_SAINE                  -> getEdeSaineDelta(level, rand);
            case GREATER_TARATECT           -> getGreaterTaratectDelta(level, rand);
            case GREATER_POISON_TARATECT    -> getGreaterPoisonTaratectDelta(level, rand);

            case ARCH_TARATECT       -> getArchTaratectDelta(level, rand);
            case ZANA_HOROWA                -> getZanaHorowaDelta(level, rand);
            case QUEEN_TARATECT             -> getQueenTaratectDelta(level, rand);
            case ARACHNE                    -> getArachneDelta(level, rand);
            default                         -> getDefaultDelta(level);
        };
    }

/* ============================================================
 *  人类身份（Villager）成长
 *  rand 由调用方注入：
 *    Villager侧 → applyLevelUpBonusForVillager 里用 level 做种子 Random
 * ============================================================ */

    /**
     * 人类村民专属成长逻辑
     * 每级各项基础属性小幅增长，并按等级和概率获得额外增长
     */
    public static StatDelta getHumanDelta(int level, Random rand) {
        // 1. 设定 0 阶人类基础底标
        int hp  = 1;
        // Every stat gains 1 except magic and resistance, which start at 0 and rise only through
        // the rules below.
        int mp  = 1;
        int spY = 1; // 黄条
        int spR = 1; // 红条
        int atk = 1;
        int def = 1;
        int mag = 0;
        int res = 0;
        int spd = 1;

        // 2. 基于等级和概率判断增长点
        float r = rand.nextFloat();

        // 基础增长：每 3 级或 20% 概率增加一点魔法/抗性
        if (level % 3 == 0 || r < 0.2f) {
            // One r serves both checks, and any r below 0.15 is also below 0.2, so a
            // chance-triggered big roll always comes with this +1. At level 15 both modulo tests
            // pass, so both blocks run whatever r is.
            mag += 1;
            res += 1;
        }

        // 额外增长：每 5 级或 15% 概率随机一组大幅增长
        if (level % 5 == 0 || r < 0.15f) {
            // This second draw happens only when the block runs. Example: bigRoll 2 gives MP 3 and
            // another point of magic, so at level 15 magic reaches 2.
            int bigRoll = rand.nextInt(3);
            if (bigRoll == 0)      { atk += 2; def += 2; }
            else if (bigRoll == 1) { hp  += 2; spd += 1; }
            else                   { mp  += 2; mag += 1; }
        }

        // Constructor arguments are positional; keep this order in every helper or stats land in
        // the wrong slot.
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /**
     * 小型劣等鼠蛛 Small Lesser Taratect
     * 等级 4 起 HP/MP/SP 各 +2，魔法/抗性各 +1。
     * 物理攻防与速度保持小幅增长。
     */
    private static StatDelta getSmallLesserTaratectDelta(int level, Random rand) {
        // Resources start at 0, so below level 4 only attack, defense and speed grow.
        int hp  = 0, mp  = 0, spY = 0, spR = 0, mag = 0, res = 0;
        int atk = 1, def = 1, spd = 1; // 0 阶小怪基础身体素质

        float r = rand.nextFloat();

        // 等级 4 达成后：4 个基础资源点一同增加
        if (level >= 4) {
            // These are assigned rather than added, so from level 4 on these six stats gain
            // exactly these amounts each level.
            hp  = 2;
            mp  = 2;
            spY = 2;
            spR = 2;
            mag = 1;
            res = 1;
        }

        // 常规成长：每 3 级或 25% 概率随机抽 1 项物理属性增长
        if (level % 3 == 0 || r < 0.25f) {
            // Level 6 passes the modulo test, so one physical stat gains 2 whatever r is; randStat
            // 2 gives speed 3 with attack and defense at 1.
            int randStat = rand.nextInt(3);
            if (randStat == 0)      atk += 2;
            else if (randStat == 1) def += 2;
            else                    spd += 2;
        }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }
    /**
     * 小型毒鼠蛛 Small Poison Taratect
     *
     * 5 级及以下：ATK/DEF/SPD +3，抗性 +2，魔法 +1，偶数级或 25% 概率 MP +2
     * 5 级以上：ATK/DEF/SPD +2，抗性 +1，魔法 +1，每 3 级或 20% 概率 MP +2、魔法 +1
     * 全级段 20% 概率魔法/抗性各 +2
     */
    private static StatDelta getSmallPoisonTaratectDelta(int level, Random rand) {
        int hp  = 1;
        int mp  = 1;
        int spY = 1;
        int spR = 1;
        int atk = 0;
        int def = 0;
        int mag = 0;
        int res = 0;
        int spd = 0;

        // The same r drives the in-branch chance test and the final burst, so any r below 0.2
        // passes both. Level 3 with r 0.1 ends with MP 3, magic 3, resistance 4 and attack,
        // defense and speed 3.
        float r = rand.nextFloat();

        // Level 5 still takes the stronger branch; the lower fixed gains start at level 6.
        if (level <= 5) {
            // 主成长
            atk += 3;
            def += 3;
            spd += 3;
            res += 2;
            mag += 1;
            if (level % 2 == 0 || r < 0.25f) mp += 2;
        } else {
            // 5 级以上 常规
            atk += 2;
            def += 2;
            spd += 2;
            res += 1;
            mag += 1;
            if (level % 3 == 0 || r < 0.20f) {
                mp  += 2;
                mag += 1;
            }
        }

        // 全级段统一：概率性魔法 / 抗性突破
        if (r < 0.20f) { mag += 2; res += 2; }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }
    /**
     * 小型鼠蛛 Small Taratect
     *
     * 等级 3 起 HP/MP/SP 各 +2，魔法/抗性各 +1。
     * 攻击/防御按等级奇偶交替成长，每 4 级或 20% 概率攻击与速度额外成长。
     */
    private static StatDelta getSmallTaratectDelta(int level, Random rand) {
        int hp  = 0, mp  = 0, spY = 0, spR = 0, mag = 0, res = 0;
        int atk = 1, def = 1, spd = 1;

        float r = rand.nextFloat();

        // As with the small lesser stage, these values are assigned, here from level 3.
        if (level >= 3) {
            hp  = 2;
            mp  = 2;
            spY = 2;
            spR = 2;
            mag = 1;
            res = 1;
        }

        // 交替成长
        if (level % 2 == 0) {
            atk += 2;
        } else {
            def += 2;
        }

        // At level 4 the even branch has already given attack 3, so this adds 2 or 3 more for a
        // total of 5 or 6, and speed ends at 2 or 3.
        if (level % 4 == 0 || r < 0.20f) {
            atk += 2 + rand.nextInt(2);
            spd += 1 + rand.nextInt(2);
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /**
     * 劣等鼠蛛 Lesser Taratect
     *
     * 均衡的固定成长，每 4 级或 20% 概率 HP / ATK / DEF 中随机一项额外成长
     */
    private static StatDelta getLesserTaratectDelta(int level, Random rand) {
        int hp  = 13;
        int mp  = 9;
        int spY = 12;
        int spR = 12;
        int atk = 13;
        int def = 12;
        int mag = 6;
        int res = 8;
        int spd = 10;

        float r = rand.nextFloat();

        // Level 8 always triggers this, other levels only on a 20% chance. One of three equally
        // likely picks gives +6 HP, +4 attack or +4 defense.
        if (level % 4 == 0 || r < 0.20f) {
            int stat = rand.nextInt(3);
            if (stat == 0) hp += 6;      // HP
            else if (stat == 1) atk += 4; // ATK
            else def += 4;
        }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /**
     * 劣等毒鼠蛛 Lesser Poison Taratect
     * 偏魔法/抗性/MP 成长，8% 概率 HP 与防御略降。
     */
    private static StatDelta getLesserPoisonTaratectDelta(int level, Random rand) {
        int hp  = 11;
        int mp  = 11;
        int spY = 11;
        int spR = 11;
        int atk = 11;
        int def = 11;
        int mag = 10;
        int res = 11;
        int spd = 11;
        float r = rand.nextFloat();

        // Level 12 always triggers; the extra goes to magic +5, resistance +5 or MP +4.
        if (level % 4 == 0 || r < 0.22f) {
            int stat = rand.nextInt(3);
            if (stat == 0) mag += 5;
            else if (stat == 1) res += 5;
            else mp += 4;
        }
        // This and the next test draw fresh values independent of r, so both can fire alongside
        // the block above; the surge adds the same 4 to 6 to magic and resistance.
        if (rand.nextFloat() < 0.10f) { int s = 4 + rand.nextInt(3); mag += s; res += s; }
        // At worst the penalty leaves HP at 9 and defense at 10, since neither has any other
        // change in this method.
        if (rand.nextFloat() < 0.08f) { hp -= 2; def -= 1; }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }
    /**
     * 鼠蛛 Taratect
     *
     * 成长策略：ATK 线强化，魔法/抗性较低
     * 每 5 级或 20% 概率攻击与速度爆发成长
     */
    private static StatDelta getTaratectDelta(int level, Random rand) {
        int hp  = 14;
        int mp  = 9;
        int spY = 14;   // 黄条
        int spR = 14;   // 红条
        int atk = 15;
        int def = 14;
        int mag = 7;
        int res = 9;
        int spd = 11;
        float r = rand.nextFloat();

        // Level 10 always triggers: attack becomes 18 to 21 and speed 13 to 15, and the inner 30%
        // draw can lift attack to as much as 24.
        if (level % 5 == 0 || r < 0.20f) {
            atk += 3 + rand.nextInt(4);
            spd += 2 + rand.nextInt(3);
            if (rand.nextFloat() < 0.30f) atk += 3;
        }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /** Greater Taratect — 攻击/速度/防御随等级增长，24 级起额外强化 */
    private static StatDelta getGreaterTaratectDelta(int level, Random rand) {
        int hp = 66, mp = 52, spY = 67, spR = 67, atk = 63, def = 63, mag = 52, res = 52, spd = 63;
        
        // Flat jitter added every level: 0 to 4 on attack and speed, 0 to 2 on defense.
        atk += rand.nextInt(5);
        spd += rand.nextInt(5);
        def += rand.nextInt(3);

        // momentum rises linearly to 1 at level 30 and stays there; level 15 gives 0.5, adding 5
        // attack, 5 speed and 3 defense after truncation.
        float momentum = Math.min(1.0f, level / 30.0f);
        atk += (int)(momentum * 10);
        spd += (int)(momentum * 10);
        def += (int)(momentum * 6);

        // Level 28 meets both tests and adds 20 attack, 6 speed and 10 defense; level 0 also
        // passes both.
        if (level % 4 == 0) { atk += 8; spd += 6; }
        if (level % 7 == 0) { atk += 12; def += 10; }

        // Both bursts draw independently and can stack in the same level.
        if (rand.nextFloat() < 0.18f) { atk += 10 + rand.nextInt(6); spd += 8 + rand.nextInt(5); }
        if (rand.nextFloat() < 0.12f) { def += 10 + rand.nextInt(6); hp += 8 + rand.nextInt(6); }

        if (level >= 24) {
            atk += 10;
            spd += 8;
            hp += 8;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /** Greater Poison Taratect — 魔法/抗性/MP 随等级增长，24 级起额外强化 */
    private static StatDelta getGreaterPoisonTaratectDelta(int level, Random rand) {
        int hp = 60, mp = 58, spY = 62, spR = 62, atk = 58, def = 60, mag = 60, res = 58, spd = 60;

        mag += rand.nextInt(6);
        res += rand.nextInt(5);
        mp += rand.nextInt(4);

        // The cap is 1.2, reached at level 30. Level 25 gives 1.0 (magic +14, resistance +10, MP
        // +8); level 30 gives 1.2 (+16, +12, +9 after truncation).
        float toxicScale = Math.min(1.2f, level / 25.0f);
        mag += (int)(toxicScale * 14);
        res += (int)(toxicScale * 10);
        mp += (int)(toxicScale * 8);

        // Level 36 meets all three modulo tests, adding 28 magic, 8 resistance, 10 defense, 10 HP
        // and 6 attack.
        if (level % 4 == 0) { mag += 10; res += 8; }
        if (level % 6 == 0) { def += 10; hp += 10; }
        if (level % 9 == 0) { mag += 18; atk += 6; }

        if (rand.nextFloat() < 0.20f) { mag += 12 + rand.nextInt(8); mp += 8 + rand.nextInt(6); }
        // This surge trades 5 resistance for 20 magic; resistance starts at 58 and only rises
        // elsewhere, so the component stays well above zero.
        if (rand.nextFloat() < 0.10f) { mag += 20; res -= 5; }

        if (level >= 24) {
            mag += 14;
            res += 12;
            mp += 10;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /** Orthocadinaht — 魔法/抗性/MP 随等级增长 */
    private static StatDelta getOrthocadinahtDelta(int level, Random rand) {
        int hp = 58, mp = 66, spY = 60, spR = 60, atk = 55, def = 58, mag = 68, res = 65, spd = 58;
        // Level 15 gives 0.5, adding 6 magic, 5 resistance and 5 MP; from level 30 on the factor
        // stays at 1.
        float control = Math.min(1.0f, level / 30.0f);
        mag += (int)(control * 12); res += (int)(control * 10); mp += (int)(control * 10);

        // Level 35 passes both tests.
        if (level % 5 == 0) { mag += 8; res += 6; }
        if (level % 7 == 0) { def += 8; mp += 6; }

        if (rand.nextFloat() < 0.12f) { mag += 6 + rand.nextInt(5); mp += 4 + rand.nextInt(4); }
        if (rand.nextFloat() < 0.08f) { def += 6; res += 6; }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /** Ede Saine — 高 MP，攻击/速度与魔法/抗性概率爆发 */
    private static StatDelta getEdeSaineDelta(int level, Random rand) {
        int hp = 70, mp = 120, spY = 65, spR = 65, atk = 65, def = 70, mag = 85, res = 85, spd = 90;
        // One r feeds all three chance tests, so they nest. An r below 0.08 passes the 0.15 and
        // 0.20 tests as well and grants every burst at once. An r between 0.15 and 0.20 grants
        // only the attack and speed burst, unless the level is a multiple of 6.
        float r = rand.nextFloat();

        if (level % 5 == 0 || r < 0.20f) { atk += 20 + rand.nextInt(10); spd += 25 + rand.nextInt(15); }
        if (level % 6 == 0 || r < 0.15f) { mag += 40 + rand.nextInt(20); res += 30 + rand.nextInt(15); }
        if (r < 0.08f) { mag += 80; spd += 60; }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // 随机浮动辅助函数：返回 [min, max) 区间内的倍率，使高级种族每次升级的增量有随机抖动。
    private static double roll(double min, double max, Random rand) {
        return min + rand.nextDouble() * (max - min);
    }

    /**
     * Arch Taratect — 物攻物防均衡，基准值带随机浮动与概率爆发
     */
    private static StatDelta getArchTaratectDelta(int level, Random rand) {
        // 基础均衡基准
        double baseHp = 52.0, baseMp = 34.0, baseYellowSp = 45.0, baseRedSp = 45.0;
        // This stage and the Zana Horowa, Queen and Arachne stages never read level; each gain
        // comes from scaling a base by a roll factor and truncating to int.
        double baseAtk = 53.0, baseDef = 50.0, baseMag = 27.0, baseRes = 30.0, baseSpd = 46.0;

        // 应用随机浮动幅度
        int hp = (int)(baseHp * roll(0.80, 1.25, rand)) + rand.nextInt(11) - 5;
        // Example for attack: the factor in [0.80, 1.25) on 53 spans 42.4 to just below 66.25,
        // which truncates to 42 to 66. The -5 to +5 jitter then gives 37 to 71 before bursts.
        int atk = (int)(baseAtk * roll(0.80, 1.25, rand)) + rand.nextInt(11) - 5;
        int def = (int)(baseDef * roll(0.80, 1.25, rand)) + rand.nextInt(11) - 5;
        int spd = (int)(baseSpd * roll(0.85, 1.20, rand)) + rand.nextInt(11) - 5;

        // SP, MP, magic and resistance get scaling only, with no integer jitter.
        int spY = (int)(baseYellowSp * roll(0.85, 1.20, rand));
        int spR = (int)(baseRedSp * roll(0.85, 1.20, rand));
        int mp  = (int)(baseMp * roll(0.85, 1.15, rand));

        int mag = (int)(baseMag * roll(0.90, 1.10, rand));
        int res = (int)(baseRes * roll(0.90, 1.10, rand));

        // 随机爆发叠加
        if (rand.nextFloat() < 0.20f) atk += 20 + rand.nextInt(15);
        // Each burst test draws its own float, and a triggered one makes one more draw for its
        // size, so the burst outcomes are independent of each other.
        if (rand.nextFloat() < 0.20f) def += 20 + rand.nextInt(15);
        if (rand.nextFloat() < 0.15f) hp += 30 + rand.nextInt(20);
        if (rand.nextFloat() < 0.15f) spd += 25 + rand.nextInt(20);
        // The rare burst is added on top of any of the four above.
        if (rand.nextFloat() < 0.05f) { atk += 50; def += 50; hp += 60; } // 罕见的大幅爆发

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /**
     * Zana Horowa — 魔法/抗性/MP 倾斜成长，速度偏高。
     */
    private static StatDelta getZanaHorowaDelta(int level, Random rand) {
        double baseHp = 122.0, baseMp = 158.0, baseYellowSp = 69.0, baseRedSp = 69.0;
        double baseAtk = 100.0, baseDef = 100.0, baseMag = 155.0, baseRes = 155.0, baseSpd = 149.0;

        int hp = (int)(baseHp * roll(0.85, 1.20, rand));
        int mp = (int)(baseMp * roll(0.90, 1.25, rand));
        int spY = (int)(baseYellowSp * roll(0.85, 1.15, rand));
        int spR = (int)(baseRedSp * roll(0.85, 1.15, rand));
        
        int atk = (int)(baseAtk * roll(0.85, 1.15, rand));
        int def = (int)(baseDef * roll(0.85, 1.15, rand));
        int mag = (int)(baseMag * roll(0.95, 1.30, rand));
        int res = (int)(baseRes * roll(0.95, 1.30, rand));
        int spd = (int)(baseSpd * roll(0.90, 1.20, rand));

        // The burst adds one shared value, 25 to 44, to magic, resistance and MP alike.
        if (rand.nextFloat() < 0.15f) {
            int magicBurst = 25 + rand.nextInt(20);
            mag += magicBurst;
            res += magicBurst;
            mp  += magicBurst;
        }

        if (rand.nextFloat() < 0.10f) {
            spd += 25 + rand.nextInt(15);
        }

        // This independent 3% burst stacks with the magic burst above.
        if (rand.nextFloat() < 0.03f) {
            mag += 60;
            res += 60;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /**
     * Queen Taratect — 全属性高基准均衡成长，带全属性概率爆发。
     */
    private static StatDelta getQueenTaratectDelta(int level, Random rand) {
        double baseHp = 142.0, baseMp = 130.0, baseYellowSp = 133.0, baseRedSp = 133.0;
        double baseAtk = 142.0, baseDef = 140.0, baseMag = 127.0, baseRes = 126.0, baseSpd = 142.0;

        int hp = (int)(baseHp * roll(0.90, 1.15, rand));
        int mp = (int)(baseMp * roll(0.90, 1.15, rand));
        int spY = (int)(baseYellowSp * roll(0.90, 1.15, rand));
        int spR = (int)(baseRedSp * roll(0.90, 1.15, rand));
        
        int atk = (int)(baseAtk * roll(0.90, 1.15, rand));
        int def = (int)(baseDef * roll(0.90, 1.15, rand));
        int mag = (int)(baseMag * roll(0.90, 1.15, rand));
        int res = (int)(baseRes * roll(0.90, 1.15, rand));
        int spd = (int)(baseSpd * roll(0.90, 1.15, rand));

        // Extra 0 to 20 only on HP, attack and defense, on top of their scaled bases.
        hp += rand.nextInt(21);
        atk += rand.nextInt(21);
        def += rand.nextInt(21);

        if (rand.nextFloat() < 0.15f) {
            // The same 45 to 74 goes to all nine stats.
            int bigBonus = 45 + rand.nextInt(30);
            hp += bigBonus; mp += bigBonus; spY += bigBonus; spR += bigBonus;
            atk += bigBonus; def += bigBonus; mag += bigBonus; res += bigBonus; spd += bigBonus;
        }

        // This and the next test draw independently, so both can add on top of the all-stat bonus
        // in one level.
        if (rand.nextFloat() < 0.08f) {
            hp += 90; atk += 90; def += 90;
        }

        if (rand.nextFloat() < 0.03f) {
            hp += 120; atk += 120; def += 120; spd += 90;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /**
     * Arachne — 魔法/抗性偏高，浮动幅度较小。
     */
    private static StatDelta getArachneDelta(int level, Random rand) {
        double baseHp = 95.0, baseMp = 120.0, baseYellowSp = 72.0, baseRedSp = 72.0;
        double baseAtk = 95.0, baseDef = 95.0, baseMag = 125.0, baseRes = 125.0, baseSpd = 105.0;

        // 浮动随机度略低
        int hp = (int)(baseHp * roll(0.88, 1.10, rand));
        int mp = (int)(baseMp * roll(0.90, 1.12, rand));
        int spY = (int)(baseYellowSp * roll(0.88, 1.08, rand));
        int spR = (int)(baseRedSp * roll(0.88, 1.08, rand));
        
        int atk = (int)(baseAtk * roll(0.88, 1.10, rand));
        int def = (int)(baseDef * roll(0.88, 1.10, rand));
        int mag = (int)(baseMag * roll(0.92, 1.15, rand));
        int res = (int)(baseRes * roll(0.92, 1.15, rand));
        int spd = (int)(baseSpd * roll(0.90, 1.10, rand));

        // 偶然发生的爆发增强
        if (rand.nextFloat() < 0.08f) {
            // The same 20 to 29 goes to both magic and resistance.
            int magicBurst = 20 + rand.nextInt(10);
            mag += magicBurst; res += magicBurst;
        }

        if (rand.nextFloat() < 0.06f) {
            // The same 15 to 24 goes to both HP and defense.
            int phBurst = 15 + rand.nextInt(10);
            hp += phBurst; def += phBurst;
        }

        if (rand.nextFloat() < 0.02f) {
            // A fixed 30 is added to all nine stats, independent of the two bursts above.
            int extremeGrowth = 30;
            hp += extremeGrowth; mp += extremeGrowth; spY += extremeGrowth; spR += extremeGrowth;
            atk += extremeGrowth; def += extremeGrowth; mag += extremeGrowth; res += extremeGrowth; spd += extremeGrowth;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /**
     * 大型鼠蛛 Great Taratect
     * 每 4 级或 20% 概率随机一项物理属性额外成长，10% 概率 HP 额外成长
     */
    private static StatDelta getGreatTaratectDelta(int level, Random rand) {
        int hp = 40, mp = 30, spY = 42, spR = 42, atk = 42, def = 40, mag = 28, res = 28, spd = 40;

        float r = rand.nextFloat();
        // Level 12 always triggers: attack +4 to 7, defense +4 to 6, or speed +3 to 5, one of
        // three equally likely.
        if (level % 4 == 0 || r < 0.20f) {
            int bigStat = rand.nextInt(3);
            if (bigStat == 0)      atk += 4 + rand.nextInt(4);
            else if (bigStat == 1) def += 4 + rand.nextInt(3);
            else                   spd += 3 + rand.nextInt(3);
        }
        // Independent of the block above; adds 5 to 8 HP.
        if (rand.nextFloat() < 0.10f) hp += 5 + rand.nextInt(4);

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /**
     * 大型毒鼠蛛 Great Poison Taratect
     * 偏魔法/抗性/MP 成长，15% 概率魔法与抗性同时爆发
     */
    private static StatDelta getGreatPoisonTaratectDelta(int level, Random rand) {
        int hp = 38, mp = 38, spY = 38, spR = 38, atk = 36, def = 38, mag = 38, res = 36, spd = 38;

        float r = rand.nextFloat();
        // Level 8 always triggers: magic +5 to 8, resistance +4 to 6, or MP +4 to 6.
        if (level % 4 == 0 || r < 0.22f) {
            int statChoice = rand.nextInt(3);
            if (statChoice == 0)      mag += 5 + rand.nextInt(4);
            else if (statChoice == 1) res += 4 + rand.nextInt(3);
            else                      mp  += 4 + rand.nextInt(3);
        }
        // The same 3 to 5 goes to both magic and resistance.
        if (rand.nextFloat() < 0.15f) {
            int poisonSurge = 3 + rand.nextInt(3);
            mag += poisonSurge;
            res += poisonSurge;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /**
     * 鼠蛛之影 Zoa Ele
     * 资源（HP/MP/SP）偏高的均衡成长，每 5 级或 20% 概率速度与攻击额外成长
     */
    private static StatDelta getZoaEleDelta(int level, Random rand) {
        int hp = 14, mp = 14, spY = 14, spR = 14, atk = 9, def = 9, mag = 9, res = 9, spd = 10;

        float r = rand.nextFloat();
        // Level 10 always triggers, lifting speed to 12 to 14 and attack to 11 or 12.
        if (level % 5 == 0 || r < 0.20f) {
            spd += 2 + rand.nextInt(3);
            atk += 2 + rand.nextInt(2);
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    /**
     * 毒鼠蛛 Poison Taratect
     * 偏魔法/抗性/MP 成长，12% 概率魔法与抗性同时爆发
     */
    private static StatDelta getPoisonTaratectDelta(int level, Random rand) {
        int hp = 13, mp = 10, spY = 13, spR = 13, atk = 13, def = 11, mag = 9, res = 9, spd = 11;

        float r = rand.nextFloat();
        // Level 4 always triggers: magic +4 to 6, resistance +3 to 5, or MP +3 to 5.
        if (level % 4 == 0 || r < 0.22f) {
            int statChoice = rand.nextInt(3);
            if (statChoice == 0)      mag += 4 + rand.nextInt(3);
            else if (statChoice == 1) res += 3 + rand.nextInt(3);
            else                      mp  += 3 + rand.nextInt(3);
        }
        // The same 3 or 4 goes to both magic and resistance.
        if (rand.nextFloat() < 0.12f) {
            int poisonSurge = 3 + rand.nextInt(2);
            mag += poisonSurge;
            res += poisonSurge;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // 未单独定义的种族：全属性各 +1
    private static StatDelta getDefaultDelta(int level) {
        // Level is ignored and no Random is involved, so every call returns the same delta.
        return new StatDelta(1, 1, 1, 1, 1, 1, 1, 1, 1);
    }
}
