package com.aldeto.mod.core.entity.skillai;

import com.aldeto.mod.core.entity.AldetoMob;

import net.minecraft.world.entity.LivingEntity;

/**
 * 技能执行器接口
 * 用于执行具体的技能逻辑
 */
public interface SkillExecutor {
    /**
     * 执行技能
     * @param mob 生物实体
     * @param target 目标实体
     * @param level 技能等级
     * @param mode 技能模式（用于多模式技能）
     */
    void execute(AldetoMob mob, LivingEntity target, int level, int mode);

    /**
     * 维持释放阶段的逐 tick 回调（在持续期间每 tick 调用）
     * @param mob 生物实体
     * @param holdTicks 已持续 tick 数
     */
    default void onHoldTick(AldetoMob mob, int holdTicks) {}

    /**
     * 维持释放结束时的清理回调
     * @param mob 生物实体
     */
    default void onHoldEnd(AldetoMob mob) {}

    /**
     * 检查技能是否可以使用（远程攻击等需要目标的技能使用）
     * @param mob 生物实体
     * @param target 目标实体
     * @param level 技能等级
     * @param mode 技能模式
     * @return true 表示可以使用，false 表示应重新选择技能
     */
    default boolean canUse(AldetoMob mob, LivingEntity target, int level, int mode) {
        // Defaults to true, so executors with no target requirement are always usable. Return
        // false to make the caller pick another skill.
        return true;
    }

    /**
     * 获取技能的最大模式数量
     * @return 模式数量，0表示单模式
     */
    default int getMaxMode() { return 0; }
}
