package com.aldeto.mod.core.logic.effect;

import com.aldeto.mod.core.evolution.SpiderCapability;

import net.minecraft.world.entity.player.Player;

/**
 * 疯狂效果等级减免计算器
 * Madness Effect Level Reduction Calculator
 *
 * 根据玩家技能减免疯狂效果等级
 *
 * 公式: 最终等级 = 原始等级 - 总减免值
 *
 * 技能：
 * - heresy_resistance: 疯狂抵抗 - 等级>4后每1级减少1级
 * - heresy_super_resistance: 超级疯狂抵抗 - 减少 round(1 + 等级 × 0.5) 级
 * - heresy_nullification: 疯狂无效化 - 完全免疫
 *
 * 免疫 = Integer.MAX_VALUE 减免（效果不会生效）
 */
public final class MadnessStatCalculator {

    private MadnessStatCalculator() {
        // 工具类，不允许实例化
    }

    /**
     * 获取疯狂效果等级减免值
     *
     * @param player 玩家
     * @return 减免值（整数），Integer.MAX_VALUE表示完全免疫
     */
    public static int getMadnessReduction(Player player) {
        if (player == null) {
            return 0;
        }

        // A player with no spider data gets no reduction.
        return SpiderCapability.getSpiderData(player)
                .map(data -> {
                    // 检查疯狂无效化 - 完全免疫
                    var nullificationInst = data.getSkillInstance("heresy_nullification");
                    if (nullificationInst != null && nullificationInst.isEnabled()) {
                        // MAX_VALUE marks immunity, and the other skills are then not read.
                        return Integer.MAX_VALUE; // 完全免疫
                    }

                    int totalReduction = 0;

                    // 检查超级疯狂抵抗 - 减少 round(1 + 等级 × 0.5) 级
                    var superInst = data.getSkillInstance("heresy_super_resistance");
                    if (superInst != null && superInst.isEnabled()) {
                        int superLevel = superInst.getLevel();
                        // Math.round rounds halves up: level 0 gives 1, level 1 gives 2 (from
                        // 1.5), level 2 gives 2, and level 3 gives 3 (from 2.5).
                        int superReduction = Math.round(1 + superLevel * 0.5f);
                        totalReduction += superReduction;
                    }

                    // 检查疯狂抵抗 - 等级>4后每1级减少1级
                    var resistanceInst = data.getSkillInstance("heresy_resistance");
                    if (resistanceInst != null && resistanceInst.isEnabled()) {
                        int resLevel = resistanceInst.getLevel();
                        // 等级0-4:无减免，等级5+:level-4减免
                        int resReduction = Math.max(0, resLevel - 4);
                        totalReduction += resReduction;
                    }

                    // Both skills add up: super resistance 3 plus resistance 6 give 3 + 2 = 5.
                    return totalReduction;
                })
                .orElse(0);
    }

    /**
     * 检查玩家是否免疫疯狂效果
     *
     * @param player 玩家
     * @return 是否免疫
     */
    public static boolean isMadnessImmune(Player player) {
        if (player == null) {
            return false;
        }

        return SpiderCapability.getSpiderData(player)
                .map(data -> {
                    var nullificationInst = data.getSkillInstance("heresy_nullification");
                    return nullificationInst != null && nullificationInst.isEnabled();
                })
                .orElse(false);
    }

    /**
     * 获取实际应该施加的疯狂等级
     * 考虑疯狂抵抗后的最终等级
     *
     * @param player 玩家
     * @param baseAmplifier 基础疯狂等级
     * @return 实际等级，-1表示完全免疫
     */
    public static int getEffectiveMadnessAmplifier(Player player, int baseAmplifier) {
        if (isMadnessImmune(player)) {
            return -1; // 完全免疫
        }

        // Immunity is handled above, so the reduction here is never MAX_VALUE. For a non-negative
        // amplifier the subtraction cannot overflow.
        int reduction = getMadnessReduction(player);
        int effectiveAmplifier = baseAmplifier - reduction;

        // Any result below 0 collapses to -1, the same value as immunity. Base 4 with reduction 5
        // gives -1.
        return effectiveAmplifier < 0 ? -1 : effectiveAmplifier;
    }
}
