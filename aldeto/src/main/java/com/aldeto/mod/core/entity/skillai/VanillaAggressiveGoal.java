/*
 * Makes a vanilla subordinate in AGGRESSIVE state attack the nearest living entity within
 * aggroRange. The owner, the owner's subordinates and the mob itself are excluded. m_8036_ runs
 * the search and caches the result in target, and m_8056_ hands that cached target to the mob
 * through m_6710_. m_8045_ keeps the goal running while the target is alive, stays within
 * aggroRange by m_20270_ and the state is still AGGRESSIVE. m_8041_ clears both the cached and the
 * mob's target. The owner is found by matching UUID against the level's player list, and no owner
 * there means no target.
 */
package com.aldeto.mod.core.entity.skillai;

import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * 简单的主动攻击目标
 *
 * 当状态为主动攻击(AGGRESSIVE)时，自动索敌并攻击周围敌对目标
 * 无技能系统，依赖原版攻击系统
 */
public class VanillaAggressiveGoal extends Goal {

    private final Mob mob;
    private final double aggroRange;
    /**
     * Written by m_8036_ and read by m_8056_ and m_8045_, so those depend on the search having run
     * first.
     */
    private LivingEntity target;

    public VanillaAggressiveGoal(Mob mob, double aggroRange) {
        this.mob = mob;
        this.aggroRange = aggroRange;
    }

    @Override
    public boolean m_8036_() {
        if (!LeadershipManager.isVanillaSubordinate(mob)) {
            return false;
        }

        // 只在主动攻击状态下工作
        if (LeadershipManager.getState(mob) != LeadershipManager.SubordinateState.AGGRESSIVE) {
            return false;
        }

        // 寻找敌对目标
        target = findNearestEnemy();
        return target != null;
    }

    @Override
    public boolean m_8045_() {
        if (target == null || !target.m_6084_()) {
            return false;
        }

        // 目标距离超过索敌范围，停止追击
        if (mob.m_20270_(target) > aggroRange) {
            // Only this check limits how far the chase goes, because the search itself uses a box
            // grown by aggroRange around the mob.
            return false;
        }

        // 检查状态是否还是主动攻击
        return LeadershipManager.getState(mob) == LeadershipManager.SubordinateState.AGGRESSIVE;
    }

    @Override
    public void m_8056_() {
        if (target != null) {
            mob.m_6710_(target);
        }
    }

    @Override
    public void m_8041_() {
        target = null;
        mob.m_6710_(null);
    }

    /**
     * 寻找最近的敌对目标
     * 目标不能是主人及其部下
     */
    private LivingEntity findNearestEnemy() {
        Player owner = this.getOwner();
        // An owner who is offline or in another level yields null, so the goal never starts.
        if (owner == null) {
            return null;
        }

        List<LivingEntity> candidates = this.mob.m_9236_().m_6443_(
                LivingEntity.class,
                this.mob.m_20191_().m_82400_(this.aggroRange),
                e -> {
                    if (!e.m_6084_()) return false;
                    if (e == owner) return false;  // 不攻击主人
                    if (LeadershipManager.isSubordinate(e, owner)) return false;  // 不攻击部下
                    if (e == mob) return false;  // 不攻击自己
                    return true;
                }
        );

        // 找最近的敌人
        LivingEntity nearest = null;
        // Strict < keeps the first candidate among equal distances. The m_20280_ values are only
        // compared with each other, never with aggroRange.
        double nearestDist = Double.MAX_VALUE;

        for (LivingEntity candidate : candidates) {
            double dist = candidate.m_20280_(mob);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = candidate;
            }
        }

        return nearest;
    }

    private Player getOwner() {
        // Null when the mob has no recorded owner. Otherwise the players of the mob's level are
        // scanned for a matching UUID.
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
