/*
 * Moves a subordinate toward its owner while its state is FOLLOW and it is farther away than
 * stopDistance. The start check, the continue check and the per-tick move all compare m_20280_
 * against stopDistance squared. For example, stopDistance 3 gives a threshold of 9, and the goal
 * stops once the mob is inside it. The owner is looked up by UUID among the level's players and
 * cached in owner until m_8041_ clears it. Each tick the mob looks at the owner and re-issues
 * m_5624_ only while still outside the threshold.
 */
package com.aldeto.mod.core.entity.skillai;

import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager;
import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager.SubordinateState;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * 原版生物跟随主人的 AI 目标
 *
 * 当状态为 follow 时，生物会跟随主人移动
 * 只移动，不使用技能
 */
public class VanillaFollowOwnerGoal extends Goal {

    private final Mob mob;
    private final double speedModifier;
    private final float stopDistance;  // 停止距离（靠近主人后停止，可理解为理想距离）

    private LivingEntity owner;

    public VanillaFollowOwnerGoal(Mob mob, double speedModifier, float stopDistance) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.stopDistance = stopDistance;
        // Claims the MOVE flag, so this goal competes with other movement goals instead of running
        // alongside them.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // 获取主人
        owner = getOwner();
        if (owner == null) {
            return false;
        }

        // 检查状态是否为跟随
        if (LeadershipManager.getState(mob) != SubordinateState.FOLLOW) {
            return false;
        }

        // 距离主人太远时开始跟随
        return mob.m_20280_(owner) > stopDistance * stopDistance;
    }

    @Override
    public boolean m_8045_() {
        // Ends the goal if the owner has died or was never found.
        if (owner == null || !owner.m_6084_()) {
            return false;
        }

        // 检查状态是否还是跟随
        if (LeadershipManager.getState(mob) != SubordinateState.FOLLOW) {
            return false;
        }

        // 距离足够近时停止
        return mob.m_20280_(owner) > stopDistance * stopDistance;
    }

    @Override
    public void m_8056_() {
        owner = getOwner();
    }

    @Override
    public void m_8041_() {
        owner = null;
    }

    @Override
    public void m_8037_() {
        if (owner == null) {
            return;
        }

        // 看向主人
        mob.m_21563_().m_24960_(owner, 10.0f, mob.m_8132_());

        // 只有距离足够远才移动（避免抖动）
        if (mob.m_20280_(owner) > stopDistance * stopDistance) {
            mob.m_21573_().m_5624_(owner, speedModifier);
        }
    }

    private LivingEntity getOwner() {
        UUID ownerId = LeadershipManager.getOwnerId(mob);
        if (ownerId == null) {
            return null;
        }

        for (Player player : this.mob.m_9236_().m_6907_()) {
            if (player.m_20148_().equals(ownerId)) {
                return player;
            }
        }
        return null;
    }
}
