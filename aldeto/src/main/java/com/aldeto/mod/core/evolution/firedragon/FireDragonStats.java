/*
 * Holds one fire dragon's nine base stats as immutable ints and builds them per evolution stage.
 * getStatsForEvolution picks a generator by stage. Given a null source, each generator returns the
 * stage's values from the class table. Otherwise it offsets each value through variance within a
 * percentage set per stage. The one-argument overload derives its random source from a hash of the
 * stage id, a null stage in either overload falls back to ELROE_GUNERUSH, and the getters expose
 * the values RaceStats asks for.
 */
package com.aldeto.mod.core.evolution.firedragon;

import com.aldeto.mod.core.evolution.RaceStats;

import net.minecraft.util.RandomSource;

/**
 * 炎竜族（FireDragon）の種族ステータスを定義
 * 進化段階ごとにステータスが大きく異なる設計。ランダム生成対応。
 * 
 * | 進化段階 | HP | MP | 体力 | 気力 | 攻 | 防 | 魔攻 | 魔防 | 速 |
 * |---------|---|---|---|---|---|---|---|---|---|
 * | ELROE_GUNERUSH | 132 | 106 | 128 | 128 | 70 | 70 | 68 | 67 | 73 |
 * | ELROE_GUNESEVEN | 390 | 150 | 148 | 395 | 296 | 256 | 91 | 88 | 89 |
 * | ELROE_GUNERAVE | 980 | 490 | 880 | 950 | 881 | 809 | 444 | 421 | 573 |
 * | ELROE_GUNESOHKA | 1985 | 1522 | 1781 | 1964 | 1616 | 1501 | 1199 | 1196 | 1310 |
 * | FIRE_DRAGON_REND | 3523 | 2972 | 3520 | 3488 | 3157 | 2893 | 2506 | 2559 | 3054 |
 */
public class FireDragonStats implements RaceStats {
    
    /**
     * Fields are final and set only in the constructor, so an instance never changes once built.
     */
    private final int baseHP;
    private final int baseMP;
    private final int baseSPYellow;  // 体力
    private final int baseSPRed;     // 気力
    private final int baseAttack;
    private final int baseDefense;
    private final int baseMagic;
    private final int baseResistance;
    private final int baseSpeed;
        
    /**
     * The argument order is hp, mp, SP yellow, SP red, attack, defense, magic, resistance, speed,
     * and it must match every generator call below. All nine are ints, so swapping two arguments
     * would still compile.
     */
    public FireDragonStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
                          int baseAttack, int baseDefense, int baseMagic, int baseResistance, int baseSpeed) {
        this.baseHP = baseHP;
        this.baseMP = baseMP;
        this.baseSPYellow = baseSPYellow;
        this.baseSPRed = baseSPRed;
        this.baseAttack = baseAttack;
        this.baseDefense = baseDefense;
        this.baseMagic = baseMagic;
        this.baseResistance = baseResistance;
        this.baseSpeed = baseSpeed;
    }
    
    @Override
    public int getBaseHP() {
        return baseHP;
    }
    
    @Override
    public int getBaseMP() {
        return baseMP;
    }
    
    @Override
    public int getBaseSPYellow() {
        return baseSPYellow;
    }
    
    @Override
    public int getBaseSPRed() {
        return baseSPRed;
    }
    
    @Override
    public int getBaseAttack() {
        return baseAttack;
    }
    
    @Override
    public int getBaseDefense() {
        return baseDefense;
    }
    
    @Override
    public int getBaseMagic() {
        return baseMagic;
    }
    
    @Override
    public int getBaseResistance() {
        return baseResistance;
    }
    
    @Override
    public int getBaseSpeed() {
        return baseSpeed;
    }
    
    /**
     * 進化段階から種族ステータスを取得（固定値）
     */
    public static FireDragonStats getStatsForEvolution(FireDragonEvolution evolution) {
        // A null stage skips the id hash, which would otherwise dereference null. It yields the
        // fixed ELROE_GUNERUSH values because the source passed along is null.
        if (evolution == null) {
            return generateGunerushStats(null);
        }
        // 固定ベース値を生成
        long seed = evolution.getId().hashCode();
        return getStatsForEvolution(evolution, RandomSource.m_216335_(seed));
    }
    
    /**
     * 進化段階から種族ステータスを取得（ランダム生成対応）
     */
    public static FireDragonStats getStatsForEvolution(FireDragonEvolution evolution, RandomSource rand) {
        // Unlike the one-argument overload, a null stage here still uses the given source, so a
        // non-null rand gives ELROE_GUNERUSH values with variance.
        if (evolution == null) {
            return generateGunerushStats(rand);
        }
        return switch (evolution) {
            case ELROE_GUNERUSH -> generateGunerushStats(rand);
            case ELROE_GUNESEVEN -> generateGunesevenStats(rand);
            case ELROE_GUNERAVE -> generateGuneraveStats(rand);
            case ELROE_GUNESOHKA -> generateGunesohkaStats(rand);
            case FIRE_DRAGON_REND -> generateFireDragonRendStats(rand);
        };
    }
    
    /** ELROE_GUNERUSH 基本ステータス */
    public static FireDragonStats generateGunerushStats(RandomSource rand) {
        // A null source returns the exact table values. Otherwise each stat varies by 5 percent;
        // for example, 132 gets a range of 6, since 660 / 100 truncates to 6.
        if (rand == null) {
            return new FireDragonStats(132, 106, 128, 128, 70, 70, 68, 67, 73);
        }
        return new FireDragonStats(
                variance(rand, 132, 5), variance(rand, 106, 5),
                variance(rand, 128, 5), variance(rand, 128, 5),
                variance(rand, 70, 5), variance(rand, 70, 5),
                variance(rand, 68, 5), variance(rand, 67, 5), variance(rand, 73, 5)
        );
    }
    
    /** ELROE_GUNESEVEN 基本ステータス */
    public static FireDragonStats generateGunesevenStats(RandomSource rand) {
        // This stage uses 3 percent: 390 times 3 is 1170, and dividing by 100 truncates 11.7 to a
        // range of 11.
        if (rand == null) {
            return new FireDragonStats(390, 150, 148, 395, 296, 256, 91, 88, 89);
        }
        return new FireDragonStats(
                variance(rand, 390, 3), variance(rand, 150, 3),
                variance(rand, 148, 3), variance(rand, 395, 3),
                variance(rand, 296, 3), variance(rand, 256, 3),
                variance(rand, 91, 3), variance(rand, 88, 3), variance(rand, 89, 3)
        );
    }
    
    /** ELROE_GUNERAVE 基本ステータス */
    public static FireDragonStats generateGuneraveStats(RandomSource rand) {
        // Later stages use 2 percent; 980 gives a range of 19 after integer division of 1960 by
        // 100.
        if (rand == null) {
            return new FireDragonStats(980, 490, 880, 950, 881, 809, 444, 421, 573);
        }
        return new FireDragonStats(
                variance(rand, 980, 2), variance(rand, 490, 2),
                variance(rand, 880, 2), variance(rand, 950, 2),
                variance(rand, 881, 2), variance(rand, 809, 2),
                variance(rand, 444, 2), variance(rand, 421, 2), variance(rand, 573, 2)
        );
    }
    
    /** ELROE_GUNESOHKA 基本ステータス */
    public static FireDragonStats generateGunesohkaStats(RandomSource rand) {
        if (rand == null) {
            return new FireDragonStats(1985, 1522, 1781, 1964, 1616, 1501, 1199, 1196, 1310);
        }
        return new FireDragonStats(
                variance(rand, 1985, 2), variance(rand, 1522, 2),
                variance(rand, 1781, 2), variance(rand, 1964, 2),
                variance(rand, 1616, 2), variance(rand, 1501, 2),
                variance(rand, 1199, 2), variance(rand, 1196, 2), variance(rand, 1310, 2)
        );
    }
    
    /** FIRE_DRAGON_REND 基本ステータス */
    public static FireDragonStats generateFireDragonRendStats(RandomSource rand) {
        // At 3523 the range is 70, so this stage has the widest absolute spread even at the
        // smallest percentage.
        if (rand == null) {
            return new FireDragonStats(3523, 2972, 3520, 3488, 3157, 2893, 2506, 2559, 3054);
        }
        return new FireDragonStats(
                variance(rand, 3523, 2), variance(rand, 2972, 2),
                variance(rand, 3520, 2), variance(rand, 3488, 2),
                variance(rand, 3157, 2), variance(rand, 2893, 2),
                variance(rand, 2506, 2), variance(rand, 2559, 2), variance(rand, 3054, 2)
        );
    }

    private static int variance(RandomSource rand, int base, int percent) {
        // Integer division truncates, so when base times percent is below 100 the range is 0 and
        // the bound passed below is 1. For 132 at 5 percent the range is 6.
        int range = base * percent / 100;
        // The bound is range * 2 + 1 and range is then subtracted, centring the result on base.
        // With range 6 the bound is 13: a draw of 6 returns base, and a draw of 0 returns base
        // minus 6.
        return base + rand.m_188503_(range * 2 + 1) - range;
    }
}
