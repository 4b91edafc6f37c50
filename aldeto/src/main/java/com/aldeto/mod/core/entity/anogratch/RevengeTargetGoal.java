package com.aldeto.mod.core.entity.anogratch;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Goal 0: Prioritize revenge targets over everything else
 * Runs first and blocks other goals while active
 */
public class RevengeTargetGoal extends Goal {

    private final Anogratch anogratch;
    private LivingEntity revengeTarget;

    public RevengeTargetGoal(Anogratch anogratch) {
        this.anogratch = anogratch;
        // Claiming MOVE, LOOK and JUMP makes this goal exclude lower-priority goals that use the
        // same flags while it runs.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /**
     * Runs the revenge check first, so the grudge can set the target before it is read.
     */
    public boolean m_8036_() {
        // Check if we have a revenge target
        anogratch.checkForRevengeTarget();
        // Any current target counts, including ones set by the target goals. It is not limited to
        // revenge targets.
        this.revengeTarget = anogratch.m_5448_();
        return revengeTarget != null && revengeTarget.m_6084_();
    }

    public boolean m_8045_() {
        // Continue until target dies or is gone
        LivingEntity target = anogratch.m_5448_();
        return target != null && target.m_6084_();
    }

    public void m_8037_() {
        LivingEntity target = anogratch.m_5448_();
        if (target == null) return;

        // Look at target
        anogratch.m_21563_().m_24960_(target, 30.0f, 30.0f);

        // Move toward target
        if (anogratch.m_20280_(target) > 4.0) {
            anogratch.m_21573_().m_5624_(target, 1.2);
        }

        // Attack if close
        if (anogratch.m_20280_(target) <= 6.25) { // 2.5^2
            // Shorter than the 20 ticks set by a successful m_7327_.
            anogratch.setAttackAnimTicks(10); // Attack animation
            target.m_6469_(target.m_269291_().m_269333_(anogratch),
                    (float) anogratch.m_21133_(Attributes.f_22281_));
        }
    }

    public void m_8056_() {
        LivingEntity target = anogratch.m_5448_();
        if (target != null) {
            anogratch.m_21573_().m_5624_(target, 1.2);
        }
    }
}
