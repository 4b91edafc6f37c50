/*
 * Lets an Anogratch throw eggs at a living target 4 to 16 blocks away. The goal is its own ranged
 * attacker: ticks count down a 40-tick cooldown and then call the throw method. The throw spends
 * MP scaled by the mob's "throw" skill level and launches an egg whose speed grows with the mob's
 * level.
 */
package com.aldeto.mod.core.entity.anogratch;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.level.Level;

public class ThrowGoal extends Goal implements RangedAttackMob {
    private final Anogratch anogratch;
    private int attackCooldown = 0;
    private static final int MAX_COOLDOWN = 40;

    public ThrowGoal(Anogratch anogratch) {
        this.anogratch = anogratch;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = anogratch.m_5448_();
        if (target == null || !target.m_6084_()) return false;

        // While cooling down, each start check counts down one step and refuses.
        if (attackCooldown > 0) {
            attackCooldown--;
            return false;
        }

        // True distance in blocks, not squared.
        double dist = anogratch.m_20270_(target);
        return dist >= 4.0D && dist <= 16.0D;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = anogratch.m_5448_();
        if (target == null || !target.m_6084_()) return false;

        double dist = anogratch.m_20270_(target);
        return dist >= 4.0D && dist <= 16.0D;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = anogratch.m_5448_();
        if (target == null) return;

        anogratch.m_21563_().m_24960_(target, 30.0F, 30.0F);

        attackCooldown--;
        // start resets the cooldown to 0, so the first tick takes it to -1 and throws at once;
        // after that a throw fires every 40 ticks while the goal runs.
        if (attackCooldown <= 0) {
            m_6504_(target, 1.0F);
            attackCooldown = MAX_COOLDOWN;
        }
    }

    @Override
    public void m_6504_(LivingEntity target, float pDistanceFactor) {
        Level level = anogratch.m_9236_();
        // Returns on the f_46443_ flag before consumeMobMP, so no MP is spent when nothing is thrown.
        if (level.f_46443_) return;

        Integer throwLevel = anogratch.getMobSkills().get("throw");
        // A missing throw level counts as 1, giving a cost of 3; level 4 costs 6.
        int mpCost = 2 + (throwLevel != null ? throwLevel : 1);
        if (!anogratch.consumeMobMP(mpCost)) return;

        double d0 = target.m_20185_() - anogratch.m_20185_();
        // Aims at a point one third of the way up the target's height, measured from the mob's
        // feet rather than from the spawn height.
        double d1 = target.m_20227_(1.0D / 3.0D) - anogratch.m_20186_();
        double d2 = target.m_20189_() - anogratch.m_20189_();
        // Level 10 gives power 2.0; the 8.0 passed to the shoot call below is the spread.
        float power = 1.5F + (anogratch.getAnogratchLevel() * 0.05F);

        ThrownEgg thrown = new ThrownEgg(level, anogratch);
        thrown.m_6034_(anogratch.m_20185_(), anogratch.m_20188_() - 0.3D, anogratch.m_20189_());
        thrown.m_6686_(d0, d1, d2, power, 8.0F);
        level.m_7967_(thrown);
        level.m_7605_(anogratch, (byte) 4);
    }

    @Override
    public void m_8056_() {
        attackCooldown = 0;
    }
}
