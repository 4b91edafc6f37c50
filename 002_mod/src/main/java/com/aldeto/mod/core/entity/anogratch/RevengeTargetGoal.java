/*
 * Drives an Anogratch toward its current target and strikes it in melee. The start check first
 * asks the mob to refresh its revenge target, then accepts any living target. Each tick the mob
 * looks at the target, paths toward it when farther than 2 blocks, and deals its attack-damage
 * attribute when within 2.5 blocks.
 */
package com.aldeto.mod.core.entity.anogratch;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public class RevengeTargetGoal extends Goal {
    private final Anogratch anogratch;
    private LivingEntity revengeTarget;

    public RevengeTargetGoal(Anogratch anogratch) {
        this.anogratch = anogratch;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        anogratch.checkForRevengeTarget();
        revengeTarget = anogratch.m_5448_();
        return revengeTarget != null && revengeTarget.m_6084_();
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = anogratch.m_5448_();
        return target != null && target.m_6084_();
    }

    @Override
    public void m_8037_() {
        LivingEntity target = anogratch.m_5448_();
        if (target == null) return;

        anogratch.m_21563_().m_24960_(target, 30.0F, 30.0F);

        // Squared distance, so 4.0 means 2 blocks.
        if (anogratch.m_20280_(target) > 4.0D) {
            anogratch.m_21573_().m_5624_(target, 1.2D);
        }

        // 6.25 is 2.5 blocks squared, so between 2 and 2.5 blocks the mob both walks and strikes;
        // no cooldown is kept here, so each tick in range restarts the 10-tick attack animation
        // and calls the damage method again.
        if (anogratch.m_20280_(target) <= 6.25D) {
            anogratch.attackAnimTicks = 10;
            target.m_6469_(target.m_269291_().m_269333_(anogratch),
                    (float) anogratch.m_21133_(Attributes.f_22281_));
        }
    }

    @Override
    public void m_8056_() {
        LivingEntity target = anogratch.m_5448_();
        if (target != null) {
            anogratch.m_21573_().m_5624_(target, 1.2D);
        }
    }
}
