/*
 * Performs a short leap at the target. canUse records the target's position while one is held and
 * accepts distances over 2.5 and up to 8.0. start spends 1 SP and sets a velocity aimed at that
 * stored position, and tick adds extra downward pull while leapTick counts up to LEAP_DURATION.
 * stop clears the stored position and rolls a cooldown, so the next leap needs a live target
 * again.
 */
package com.aldeto.mod.core.entity.skillai.behaviors;

import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.skillai.MobBehavior;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class FrogLeapBehavior implements MobBehavior {
    private final GenericAldetoMob mob;
    private int leapTick = 0;
    private static final int LEAP_DURATION = 15;
    private Vec3 leapTargetPos = Vec3.f_82478_;
    /**
     * This lets canUse fall back to the last recorded position when the target is gone, until stop
     * clears it.
     */
    private boolean hasStoredTarget = false;
    private int cooldown = 0;

    public FrogLeapBehavior(GenericAldetoMob mob) { this.mob = mob; }

    @Override
    public boolean canUse() {
        if (cooldown > 0) { cooldown--; return false; }
        if (mob.getCurrentSPYellow() < 1) return false;
        if (!mob.asEntity().m_20096_()) return false;
        LivingEntity target = ((Mob)mob.asEntity()).m_5448_();
        if (target == null || !target.m_6084_()) {
            if (!hasStoredTarget) return false;
        } else {
            leapTargetPos = target.m_20182_();
            hasStoredTarget = true;
        }
        // Distance is measured to the stored position, not to the target entity.
        double dist = mob.asEntity().m_20182_().m_82554_(leapTargetPos);
        return dist > 2.5 && dist <= 8.0;
    }

    @Override
    public boolean canContinueToUse() { return leapTick > 0 && leapTick < LEAP_DURATION && mob.asEntity().m_6084_(); }

    @Override
    public void start() {
        leapTick = 1;
        // stop sets leapTick to 0, so after a failed SP spend canContinueToUse is false and the
        // cooldown is still armed.
        if (!mob.consumeMobSP(1)) {
            stop();
            return;
        }
        if (hasStoredTarget && !leapTargetPos.equals(Vec3.f_82478_)) {
            Vec3 mobPos = mob.asEntity().m_20182_();
            double dx = leapTargetPos.f_82479_ - mobPos.f_82479_;
            double dy = leapTargetPos.f_82480_ - mobPos.f_82480_;
            double dz = leapTargetPos.f_82481_ - mobPos.f_82481_;
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);

            // Calculate leap velocity - leap power grows with mob level
            double leapPower = 0.5 + mob.getMobLevel() * 0.02;
            // Example: level 10 gives leapPower 0.7. A horizontal gap of 2 then gives 0.7 * 0.5 =
            // 0.35 forward and 0.7 * 0.8 + 0.2 = 0.76 upward. From a gap of 4 onward, the forward
            // factor stays at 1.
            float horizontalSpeed = (float)(leapPower * Math.min(horizontalDist / 4.0, 1.0));
            float verticalSpeed = (float)(leapPower * 0.8 + 0.2);

            // When the stored point lies almost straight above or below, no velocity is set, yet
            // the animation and sound below still play.
            if (horizontalDist > 0.001) {
                double normX = dx / horizontalDist;
                double normZ = dz / horizontalDist;
                mob.asEntity().m_20334_(normX * horizontalSpeed, verticalSpeed, normZ * horizontalSpeed);
            }
            mob.triggerAttackAnimation("move.leap", 1);
            mob.asEntity().m_5496_(SoundEvents.f_215696_, 0.5f, 1.2f);
        } else {
            stop();
        }
    }

    @Override
    public void tick() {
        leapTick++;
        if (hasStoredTarget && !leapTargetPos.equals(Vec3.f_82478_)) {
            ((Mob)mob.asEntity()).m_21563_().m_24950_(leapTargetPos.f_82479_, leapTargetPos.f_82480_, leapTargetPos.f_82481_, 30, 30);
        }
        // Apply gravity but keep momentum
        if (mob.asEntity().m_20184_().f_82480_ > -0.5) {
            mob.asEntity().m_20256_(mob.asEntity().m_20184_().m_82520_(0, -0.04, 0));
        }
    }

    @Override
    public void stop() {
        leapTick = 0;
        // Cooldown to prevent spam
        cooldown = 40 + mob.asEntity().m_217043_().m_188503_(20); // 2-3s cooldown
        // Clearing the stored target here means canUse needs a live target again before the next
        // leap.
        hasStoredTarget = false;
        leapTargetPos = Vec3.f_82478_;
    }
}
