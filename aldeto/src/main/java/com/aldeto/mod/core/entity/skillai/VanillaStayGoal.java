/*
 * Holds a vanilla subordinate in place while its state is STAY. It starts only for vanilla
 * subordinates in STAY and keeps running for as long as the state remains STAY. m_8056_ and every
 * m_8037_ tick call m_26573_ on the mob's navigation, so a path set by anything else is cancelled
 * again on the next tick.
 */
package com.aldeto.mod.core.entity.skillai;

import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager;
import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager.SubordinateState;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * 原版生物待机的 AI 目标
 *
 * 当状态为 stay 时，生物停止所有行动，原地待机
 */
public class VanillaStayGoal extends Goal {

    private final Mob mob;

    public VanillaStayGoal(Mob mob) {
        this.mob = mob;
        // 占用移动、看向标志，确保没有其他 AI 可以使用这些行为
        this.m_7021_(EnumSet.of(
                Goal.Flag.MOVE,
                Goal.Flag.LOOK
        ));
    }

    @Override
    public boolean m_8036_() {
        // 只在原版生物上生效
        if (!LeadershipManager.isVanillaSubordinate(mob)) {
            return false;
        }

        // 只在待机状态下生效
        return LeadershipManager.getState(mob) == SubordinateState.STAY;
    }

    /**
     * Only the state is rechecked here, so any switch away from STAY ends the hold.
     */
    @Override
    public boolean m_8045_() {
        // 持续执行待机行为，直到状态改变
        return LeadershipManager.getState(mob) == SubordinateState.STAY;
    }

    @Override
    public void m_8056_() {
        // 停止移动
        mob.m_21573_().m_26573_();
    }

    /**
     * Repeating the stop each tick matters because a path started elsewhere in the tick would
     * otherwise survive.
     */
    @Override
    public void m_8037_() {
        // 每tick停止移动，确保生物不会移动
        mob.m_21573_().m_26573_();
    }
}
