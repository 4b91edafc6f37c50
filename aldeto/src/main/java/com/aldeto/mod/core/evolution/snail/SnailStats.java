/*
 * Holds nine base stats for one snail form, plus a flag marking whether the figures came from wiki
 * data. One shared instance per form is created as a public constant, and getStatsForEvolution
 * maps a SnailEvolution to its constant, so callers look stats up rather than build them. The
 * getters satisfy RaceStats, which lets generic race code read snail base stats through that
 * interface.
 */
package com.aldeto.mod.core.evolution.snail;

import com.aldeto.mod.core.evolution.RaceStats;

/**
 * 蜗牛族基础属性
 */
public class SnailStats implements RaceStats {

    /**
     * All fields are final and set once in the constructor, so the shared constants below cannot
     * change after class initialization.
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

    /** 是否根据真实 Wiki 数据填写，false 表示为开发者手打 */
    private final boolean hasWikiData;

    /**
     * Arguments are positional: HP, MP, yellow SP, red SP, attack, defense, magic, resistance,
     * speed, then the wiki flag. Swapping two ints still compiles, so every constant below must
     * keep this order.
     */
    public SnailStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
                      int baseAttack, int baseDefense, int baseMagic,
                      int baseResistance, int baseSpeed,
                      boolean hasWikiData) {
        this.baseHP = baseHP;
        this.baseMP = baseMP;
        this.baseSPYellow = baseSPYellow;
        this.baseSPRed = baseSPRed;
        this.baseAttack = baseAttack;
        this.baseDefense = baseDefense;
        this.baseMagic = baseMagic;
        this.baseResistance = baseResistance;
        this.baseSpeed = baseSpeed;
        this.hasWikiData = hasWikiData;
    }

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

    /**
     * Not part of RaceStats. Only SMALL_LESSER_SNAIL and SMALL_GREEN_SNAIL pass true below.
     */
    public boolean hasWikiData() { return hasWikiData; }

    // 预定义属性
    // 初级蜗牛系
    public static final SnailStats SMALL_LESSER_SNAIL = new SnailStats(30, 15, 20, 20, 6, 15, 6, 12, 4, true);
    /**
     * Constants are built during static initialization in declaration order. The constructor reads
     * no other static state, so their relative order does not matter.
     */
    public static final SnailStats SMALL_GREEN_SNAIL = new SnailStats(45, 25, 30, 30, 12, 35, 12, 25, 10, true);
    // 中级蜗牛系
    public static final SnailStats GREEN_SNAIL = new SnailStats(250, 90, 160, 160, 90, 220, 70, 180, 30, false);
    public static final SnailStats IRON_SHELL_SNAIL = new SnailStats(750, 250, 450, 450, 420, 980, 280, 850, 55, false);
    // 高级蜗牛系
    public static final SnailStats FORTRESS_SNAIL = new SnailStats(1800, 550, 950, 950, 880, 2450, 550, 2100, 90, false);
    public static final SnailStats GAIA_CARAPACE = new SnailStats(4200, 1100, 1800, 1800, 1650, 5200, 1100, 4600, 150, false);
    // 初级玉米蜗牛系
    public static final SnailStats MAIDEN_CORN_SNAIL = new SnailStats(550, 680, 500, 500, 320, 580, 780, 710, 180, false);
    // 中级玉米蜗牛系
    public static final SnailStats HARVEST_BARONESS = new SnailStats(1250, 1600, 1100, 1100, 680, 1150, 1850, 1680, 380, false);
    // 高级玉米蜗牛系
    public static final SnailStats CORN_MAID_VALKYRIE = new SnailStats(2900, 3800, 2400, 2400, 1450, 2600, 4300, 3900, 850, false);
    // 初级鳞甲蜗牛系
    public static final SnailStats SCALED_SLIME_SNAIL = new SnailStats(620, 310, 650, 650, 680, 610, 350, 520, 450, false);
    // 中级鳞甲蜗牛系
    public static final SnailStats GREATER_SCALED_SNAIL = new SnailStats(1400, 650, 1500, 1500, 1550, 1350, 750, 1100, 1150, false);
    // 高级鳞甲蜗牛系
    public static final SnailStats ARCH_SCALED_SNAIL = new SnailStats(3100, 1400, 3300, 3300, 3400, 2900, 1650, 2400, 2650, false);
    // 玉米甲壳公主系
    public static final SnailStats CORN_CARAPACE_PRINCESS = new SnailStats(41200, 45200, 31500, 31500, 32100, 48500, 46200, 47900, 24600, false);

    /**
     * 根据进化形态获取基础属性
     */
    public static SnailStats getStatsForEvolution(SnailEvolution snailEvolution) {
        // Any SnailEvolution constant not listed falls back to SMALL_LESSER_SNAIL's stats, and a
        // null argument makes the enum switch throw NullPointerException.
        return switch (snailEvolution) {
            case SMALL_LESSER_SNAIL -> SMALL_LESSER_SNAIL;
            case SMALL_GREEN_SNAIL -> SMALL_GREEN_SNAIL;
            case GREEN_SNAIL -> GREEN_SNAIL;
            case IRON_SHELL_SNAIL -> IRON_SHELL_SNAIL;
            case FORTRESS_SNAIL -> FORTRESS_SNAIL;
            case GAIA_CARAPACE -> GAIA_CARAPACE;
            case MAIDEN_CORN_SNAIL -> MAIDEN_CORN_SNAIL;
            case HARVEST_BARONESS -> HARVEST_BARONESS;
            case CORN_MAID_VALKYRIE -> CORN_MAID_VALKYRIE;
            case SCALED_SLIME_SNAIL -> SCALED_SLIME_SNAIL;
            case GREATER_SCALED_SNAIL -> GREATER_SCALED_SNAIL;
            case ARCH_SCALED_SNAIL -> ARCH_SCALED_SNAIL;
            case CORN_CARAPACE_PRINCESS -> CORN_CARAPACE_PRINCESS;
            default -> SMALL_LESSER_SNAIL;
        };
    }
}
