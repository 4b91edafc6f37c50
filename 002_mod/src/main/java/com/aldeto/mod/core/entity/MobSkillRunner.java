/*
 * Gathers the skill checks and resource payment mobs use before acting. tryConsumeResources lowers
 * MP and SP costs by the mob's reduction skills and refuses when either pool is short. Otherwise
 * it deducts both, resets the action counter that gates resting SP regeneration, and on the server
 * leaves a magic trace when MP was paid. getMpCostForSkill and getSpCostForSkill give the base
 * cost per skill id.
 */
package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.logic.MagicTraceManager;

/**
 * 怪物技能执行器
 * <p>
 * 统一管理怪物技能的条件检查与消耗扣除。
 */
public final class MobSkillRunner {

    private MobSkillRunner() {}

    /**
     * 技能是否存在且等级 > 0
     */
    public static boolean hasSkill(AldetoMob mob, String skillId) {
        return mob.getMobSkills().containsKey(skillId)
                && mob.getMobSkills().get(skillId) > 0;
    }

    /**
     * 获取技能等级（不存在返回 0）
     */
    public static int getSkillLevel(AldetoMob mob, String skillId) {
        return mob.getMobSkills().getOrDefault(skillId, 0);
    }

    /**
     * 检查并扣除 MP/SP。
     * 返回 true 表示成功，false 表示资源不足。
     */
    public static boolean tryConsumeResources(AldetoMob mob, int mpCost, int spCost) {
        // 应用 MP 减耗技能
        if (mpCost > 0) {
            int mpLevel = mob.getMobSkills().getOrDefault("mp_minimized_consumption", 0);
            if (mpLevel > 0) {
                float reduction = getMpReductionPercent(mpLevel);
                // Rounding up keeps part of the cost, and max(1) keeps it above zero. 5 MP at
                // level 1 gives ceil(5 * 0.6) = 3, and at level 10 gives ceil(1.25) = 2.
                mpCost = Math.max(1, (int) Math.ceil(mpCost * (1.0f - reduction)));
            }
        }
        // 应用 SP 减耗技能
        if (spCost > 0) {
            int spLevel = mob.getMobSkills().getOrDefault("sp_minimized_consumption", 0);
            if (spLevel > 0) {
                float reduction = getSpReductionPercent(spLevel);
                spCost = Math.max(1, (int) Math.ceil(spCost * (1.0f - reduction)));
            }
        }

        // 检查是否有足够资源
        if (mpCost > 0 && mob.getCurrentMP() < mpCost) return false;
        // Both checks come before any deduction, so a shortfall in SP leaves MP untouched.
        if (spCost > 0 && mob.getCurrentSPYellow() < spCost) return false;

        // 扣除
        if (mpCost > 0) mob.consumeMobMP(mpCost);
        if (spCost > 0) mob.consumeMobSP(spCost);
        // Any successful use counts as an action, restarting the 600-tick rest wait in tickRegen.
        mob.resetTicksSinceLastAction();

        // 消耗 MP 时在当前位置留下魔力痕迹
        if (mob.asEntity().m_9236_() != null && !mob.asEntity().m_9236_().f_46443_ && mpCost > 0) {
            // The trace condition uses the reduced cost, which stays at 1 or more whenever an MP
            // cost was requested.
            MagicTraceManager.registerOrReinforceTrace(
                    mob.asEntity().m_9236_(), mob.asEntity().m_20183_(), 20);
        }

        return true;
    }

    /**
     * Levels 1 to 9 rise by 4 points each from 40 percent, and level 10 and above cap at 75
     * percent. It is only reached for levels above 0.
     */
    private static float getMpReductionPercent(int level) {
        return switch (level) {
            case 1 -> 0.40f; case 2 -> 0.44f; case 3 -> 0.48f;
            case 4 -> 0.52f; case 5 -> 0.56f; case 6 -> 0.60f;
            case 7 -> 0.64f; case 8 -> 0.68f; case 9 -> 0.72f;
            default -> 0.75f;
        };
    }

    /**
     * Uses the same table as the MP reduction.
     */
    private static float getSpReductionPercent(int level) {
        return switch (level) {
            case 1 -> 0.40f; case 2 -> 0.44f; case 3 -> 0.48f;
            case 4 -> 0.52f; case 5 -> 0.56f; case 6 -> 0.60f;
            case 7 -> 0.64f; case 8 -> 0.68f; case 9 -> 0.72f;
            default -> 0.75f;
        };
    }

    // ================================================================
    //  技能消耗定义
    // ================================================================

    /**
     * 获取技能的 MP 消耗
     */
    public static int getMpCostForSkill(String skillId, int level) {
        return switch (skillId) {
            // The cost drops by one every three levels from 5: level 0 costs 5, level 3 costs 4,
            // and level 12 and above cost 1.
            case "spider_thread" -> Math.max(1, 5 - level / 3); // 等级越高越省
            case "poison_fang" -> 0;
            default -> 0;
        };
    }

    /**
     * 获取技能的 SP 消耗
     */
    public static int getSpCostForSkill(String skillId, int level) {
        return switch (skillId) {
            // A fixed cost of 2 regardless of level; unlisted skills cost nothing.
            case "poison_fang" -> 2;
            case "spider_thread" -> 0;
            default -> 0;
        };
    }


}
