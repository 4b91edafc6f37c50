/*
 * Builds immutable base stat sets for each light dragon form: nine fixed base values per form,
 * each shifted by a random offset through variance. The one-argument getStatsForEvolution derives
 * its RandomSource from the form id's hash. The two-argument overload lets the caller supply the
 * randomness instead.
 */
package com.aldeto.mod.core.evolution.lightdragon;

import com.aldeto.mod.core.evolution.RaceStats;

import net.minecraft.util.RandomSource;

/**
 * 光竜（ライトドラゴン）の初期ステータス定義（下表は LIGHT_WYRM の値）
 *
 * <table>
 *   <tr><td>HP</td><td>MP</td><td>SP黄</td><td>SP赤</td><td>攻撃</td><td>防御</td><td>魔力</td><td>抵抗</td><td>速度</td></tr>
 *   <tr><td>1864</td><td>1834</td><td>1860</td><td>1862</td><td>1904</td><td>1924</td><td>1823</td><td>1859</td><td>1851</td></tr>
 *   <tr><td>±2%の範囲</td><td></td><td></td><td></td><td></td><td></td><td></td><td></td><td></td></tr>
 * </table>
 *
 */
public class LightDragonStats implements RaceStats {

    /**
     * Set once in the private constructor; instances exist only through the generator methods
     * below.
     */
    private final int baseHP;
    private final int baseMP;
    private final int baseSPYellow;
    private final int baseSPRed;
    private final int baseAttack;
    private final int baseDefense;
    private final int baseMagic;
    private final int baseResistance;
    private final int baseSpeed;

    private LightDragonStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
                            int baseAttack, int baseDefense, int baseMagic,
                            int baseResistance, int baseSpeed) {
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

    // ========== Getters ==========

    @Override
    public int getBaseHP() { return baseHP; }

    @Override
    public int getBaseMP() { return baseMP; }

    @Override
    public int getBaseSPYellow() { return baseSPYellow; }

    @Override
    public int getBaseSPRed() { return baseSPRed; }

    @Override
    public int getBaseAttack() { return baseAttack; }

    @Override
    public int getBaseDefense() { return baseDefense; }

    @Override
    public int getBaseMagic() { return baseMagic; }

    @Override
    public int getBaseResistance() { return baseResistance; }

    @Override
    public int getBaseSpeed() { return baseSpeed; }

    private static int variance(int base, int percent, net.minecraft.util.RandomSource rand) {
        // Integer division truncates: 1864×2/100 = 37.28 becomes 37, and any base below 50 at 2%
        // gives 0 and is returned unchanged.
        int range = base * percent / 100;
        if (range <= 0) return base;
        // For range 37 this passes 75 (2×37+1) to m_188503_ and subtracts 37 from the result
        // before adding the base.
        return base + rand.m_188503_(range * 2 + 1) - range;
    }

    // ========== ステータス取得メソッド ==========

    /**
     * 進化段階からステータスを取得
     */
    public static RaceStats getStatsForEvolution(LightDragonEvolution evolution) {
        // String.hashCode depends only on the characters, so each form always produces the same
        // seed.
        int seed = evolution.getId().hashCode();
        net.minecraft.util.RandomSource rand = net.minecraft.util.RandomSource.m_216335_(seed);
        return getStatsForEvolution(evolution, rand);
    }

    /**
     * Each call consumes one draw per stat, nine in all; Java evaluates constructor arguments left
     * to right, so the draws go to HP first and speed last.
     */
    public static RaceStats getStatsForEvolution(LightDragonEvolution evolution, net.minecraft.util.RandomSource rand) {
        return switch (evolution) {
            case LIGHT_WYRM -> generateLightWyrmStats(rand);
            case LIGHT_DRAGON_BYAKU -> generateLightDragonByakuStats(rand);
        };
    }

    // ========== ステータス生成メソッド ==========

    private static RaceStats generateLightWyrmStats(net.minecraft.util.RandomSource rand) {
        // LIGHT_WYRM values; HP 1864 gives a variance range of 37.
        return new LightDragonStats(
            variance(1864, 2, rand), variance(1834, 2, rand), variance(1860, 2, rand),
            variance(1862, 2, rand), variance(1904, 2, rand), variance(1924, 2, rand),
            variance(1823, 2, rand), variance(1859, 2, rand), variance(1851, 2, rand));
    }

    private static RaceStats generateLightDragonByakuStats(net.minecraft.util.RandomSource rand) {
        // LIGHT_DRAGON_BYAKU values, about twice LIGHT_WYRM's; HP 3800 gives range 76, so 153 is
        // passed to m_188503_.
        return new LightDragonStats(
            variance(3800, 2, rand), variance(3750, 2, rand), variance(3820, 2, rand),
            variance(3810, 2, rand), variance(3780, 2, rand), variance(3770, 2, rand),
            variance(3850, 2, rand), variance(3840, 2, rand), variance(3830, 2, rand));
    }
}
