/*
 * Turns the fear effect's amplifier on an entity into a stat multiplier and applies it to int or
 * float stats. getFearPenaltyMultiplier does the work. It starts from 2% per amplifier step,
 * capped at 20%. For players only, it then scales that penalty by the concealment level and by
 * three enabled fear skills read from the spider data. The two apply methods multiply a base stat
 * by that result, so every stat goes through the same calculation.
 */
package com.aldeto.mod.core.logic.effect;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.impl.passive.ConcealmentSkill;
import com.aldeto.mod.data.EffectRegistry;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Fear 效果属性惩罚计算器
 *
 * Fear 效果会降低实体的属性
 * 玩家可以通过 Fear 相关技能来对抗这些负面效果
 */
public final class FearStatCalculator {

    private FearStatCalculator() {
        // 工具类，不允许实例化
    }

    /**
     * 获取 Fear 效果对属性的惩罚倍率
     *
     * 惩罚公式：
     * - 每级降低：2% × (1 - 隐蔽等级/10) × (1 - 超级恐惧抵抗 × 8%) × (1 - 恐惧抵抗 × 5%)
     * - 减免前最大惩罚：20%
     * - 恐惧无效化：无惩罚
     *
     * @param entity 实体
     * @return 惩罚倍率 (0.8 ~ 1.0)
     */
    public static double getFearPenaltyMultiplier(LivingEntity entity) {
        if (entity == null) {
            return 1.0;
        }

        MobEffectInstance fearEffect = entity.m_21124_(EffectRegistry.FEAR.get());
        if (fearEffect == null) {
            return 1.0;
        }

        // Amplifier 0 gives no penalty, amplifier 5 gives 0.10, and 10 or more stays at the 0.2
        // cap.
        int amplifier = fearEffect.m_19564_();
        // 每级 2% 的惩罚
        double penaltyPercent = Math.min(amplifier * 0.02, 0.2);

        // 如果是玩家，检查技能减免
        if (entity instanceof Player player) {
            // 检查隐蔽技能减免
            int concealmentLevel = ConcealmentSkill.getConcealmentLevel(player);
            if (concealmentLevel > 0) {
                //隐蔽减免百分比
                double resistance = concealmentLevel / 10.0;
                // Example: amplifier 5 with concealment 3 gives 0.10 × 0.7 = 0.07.
                penaltyPercent *= (1 - resistance);
            }

            // 检查恐惧抵抗技能
            int[] fearSkills = SpiderCapability.getSpiderData(player)
                    .map(data -> {
                        // A skill counts only when it is present and enabled; a player without
                        // spider data yields all zeros.
                        int nullification = data.getSkillInstance("fear_nullification") != null &&
                            data.getSkillInstance("fear_nullification").isEnabled()
                            ? data.getSkillInstance("fear_nullification").getLevel() : 0;
                        int superResist = data.getSkillInstance("fear_super_resistance") != null &&
                            data.getSkillInstance("fear_super_resistance").isEnabled()
                            ? data.getSkillInstance("fear_super_resistance").getLevel() : 0;
                        int resist = data.getSkillInstance("fear_resistance") != null &&
                            data.getSkillInstance("fear_resistance").isEnabled()
                            ? data.getSkillInstance("fear_resistance").getLevel() : 0;
                        return new int[]{nullification, superResist, resist};
                    })
                    .orElse(new int[]{0, 0, 0});

            // 恐惧无效化:直接返回无惩罚
            if (fearSkills[0] > 0) {
                // Nullification is checked after the concealment step but still wins: any enabled
                // level means no penalty at all.
                return 1.0;
            }
            //超级恐惧抵抗:每级减免8%
            if (fearSkills[1] > 0) {
                penaltyPercent *= (1 - fearSkills[1] * 0.08);
            }
           //恐惧抵抗:每级减免5%
            if (fearSkills[2] > 0) {
                // Continuing the example, super resistance 2 gives 0.07 × 0.84 = 0.0588, then
                // resistance 4 gives 0.0588 × 0.8 = 0.04704.
                penaltyPercent *= (1 - fearSkills[2] * 0.05);
            }
        }

        // With the example numbers this returns 0.95296; with no fear effect or a null entity it
        // is 1.0.
        return 1.0 - penaltyPercent;
    }

    /**
     * 应用 Fear 惩罚到属性值（整数）
     *
     * @param entity 实体
     * @param baseStat 基础属性值
     * @return 应用惩罚后的属性值
     */
    public static int applyFearToStat(LivingEntity entity, int baseStat) {
        double multiplier = getFearPenaltyMultiplier(entity);
        // The cast truncates, so 15 × 0.9 = 13.5 becomes 13.
        return (int) (baseStat * multiplier);
    }

    /**
     * 应用 Fear 惩罚到属性值（浮点数）
     *
     * @param entity 实体
     * @param baseStat 基础属性值
     * @return 应用惩罚后的属性值
     */
    public static float applyFearToStatFloat(LivingEntity entity, float baseStat) {
        double multiplier = getFearPenaltyMultiplier(entity);
        return (float) (baseStat * multiplier);
    }
}
