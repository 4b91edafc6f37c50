/*
 * Restricts the inherited WaterAvoidingRandomStrollGoal to vanilla subordinates whose state is
 * WANDER. Both the start and continue checks test those two conditions first and only then defer
 * to the parent's own logic. The constructor casts the mob to PathfinderMob, so a Mob of any other
 * kind throws ClassCastException when the goal is built. The separate mob field gives the
 * LeadershipManager calls the mob as a plain Mob.
 */
package com.aldeto.mod.core.entity.skillai;

import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager;
import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager.SubordinateState;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;

/**
 * 原版生物流浪的 AI 目标
 *
 * 当状态为 wander 时，生物会随机在周围游荡
 * 继承原版的 WaterAvoidingRandomStrollGoal
 */
public class VanillaWanderGoal extends WaterAvoidingRandomStrollGoal {

    private final Mob mob;

    public VanillaWanderGoal(Mob mob, double speedModifier) {
        super((PathfinderMob) mob, speedModifier);
        this.mob = mob;
    }

    /**
     * The leadership checks run first, so the parent's own start check is reached only in WANDER
     * state.
     */
    @Override
    public boolean m_8036_() {
        // 只在原版生物上生效
        if (!LeadershipManager.isVanillaSubordinate(mob)) {
            return false;
        }

        // 只在流浪状态下生效
        if (LeadershipManager.getState(mob) != SubordinateState.WANDER) {
            return false;
        }

        // 调用父类方法进行随机路径检查
        return super.m_8036_();
    }

    /**
     * Both conditions are rechecked on every continue test, so a state change in the middle of a
     * stroll ends it.
     */
    @Override
    public boolean m_8045_() {
        // 检查状态是否改变
        if (!LeadershipManager.isVanillaSubordinate(mob)) {
            return false;
        }

        if (LeadershipManager.getState(mob) != SubordinateState.WANDER) {
            return false;
        }

        // 继续执行父类逻辑
        return super.m_8045_();
    }
}
