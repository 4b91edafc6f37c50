/*
 * Keeps a monster running toward its living target at base speed while turning its head to it, and
 * claims only the movement flag.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;

public class ChaseTargetGoal extends Goal {
    private final Monster mob;

    public ChaseTargetGoal(Monster mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = this.mob.m_5448_();
        return target != null && target.m_6084_();
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = this.mob.m_5448_();
        return target != null && target.m_6084_();
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.mob.m_5448_();
        if (target != null && target.m_6084_()) {
            // Re-issues the path every tick so the mob follows a moving target.
            this.mob.m_21573_().m_5624_(target, 1.0D);
            this.mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        }
    }

    @Override
    public void m_8041_() {
        // Halts navigation on stop so the mob does not keep walking to the last path point after
        // it loses its target.
        this.mob.m_21573_().m_26573_();
    }
}
