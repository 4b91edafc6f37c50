/*
 * Runs a flight-and-dive attack. start spends 1 SP, lifts the mob and picks a random point above
 * it. tick then cruises toward a freshly picked point every 10 ticks until 60% of the flight has
 * passed, and after that dives at where the target stood at that moment. A hit within 3.0, or
 * losing the target, calls stop, which zeroes flyTick so canContinueToUse fails, clears the flag
 * set in start and rolls a cooldown. The run also ends when flyTick reaches maxFlyTicks.
 */
package com.aldeto.mod.core.entity.skillai.behaviors;

import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.skillai.MobBehavior;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class FinjicoteFlyBehavior implements MobBehavior {
    private final GenericAldetoMob mob;
    private int flyTick = 0;
    private int maxFlyTicks = 0;
    private int cooldown = 0;
    private Vec3 flyTarget = Vec3.f_82478_;
    private boolean diving = false;

    public FinjicoteFlyBehavior(GenericAldetoMob mob) { this.mob = mob; }

    @Override
    public boolean canUse() {
        // The cooldown set in stop counts down only on calls to canUse.
        if (cooldown > 0) { cooldown--; return false; }
        if (mob.getCurrentSPYellow() < 1) return false;
        if (!mob.asEntity().m_20096_()) return false; // Must take off from ground
        LivingEntity target = ((Mob)mob.asEntity()).m_5448_();
        if (target == null || !target.m_6084_()) return false;
        double dist = mob.asEntity().m_20270_(target);
        return dist > 6.0;
    }

    @Override
    public boolean canContinueToUse() {
        return flyTick > 0 && flyTick < maxFlyTicks && mob.asEntity().m_6084_();
    }

    @Override
    public void start() {
        flyTick = 1;
        maxFlyTicks = 60 + mob.asEntity().m_217043_().m_188503_(40); // 3-5s flight
        diving = false;
        // stop runs before the flag is set and zeroes flyTick. A failed SP spend therefore ends
        // the behavior at the next canContinueToUse check and still arms the cooldown.
        if (!mob.consumeMobSP(1)) {
            stop();
            return;
        }
        mob.asEntity().m_20242_(true);
        mob.asEntity().m_20256_(mob.asEntity().m_20184_().m_82520_(0, 0.8, 0));
        mob.asEntity().f_19864_ = true;
        pickFlyTarget();
    }

    @Override
    public void tick() {
        flyTick++;
        LivingEntity target = ((Mob)mob.asEntity()).m_5448_();
        if (target == null || !target.m_6084_()) {
            stop();
            return;
        }

        // Switch to a dive at the target after 60% of the flight time
        if (!diving && flyTick > maxFlyTicks * 0.6) {
            diving = true;
            // The dive point is captured once here and never updated, so a moving target leaves
            // the mob heading for its old spot. The hit test below still measures the target's
            // current distance.
            flyTarget = target.m_20182_();
        }

        if (diving) {
            Vec3 dir = flyTarget.m_82546_(mob.asEntity().m_20182_()).m_82541_();
            mob.asEntity().m_20256_(dir.m_82490_(0.6));
            mob.asEntity().f_19864_ = true;
            ((Mob)mob.asEntity()).m_21563_().m_24950_(flyTarget.f_82479_, flyTarget.f_82480_, flyTarget.f_82481_, 30, 30);
            
            if (mob.asEntity().m_20270_(target) < 3.0) {
                // Example: an attack stat of 10 gives 12 damage. It is dealt once, since stop
                // follows at once.
                float damage = mob.getStatAttack() * 1.2f;
                target.m_6469_(target.m_269291_().m_269333_(mob.asEntity()), damage);
                stop(); // Stop on impact
            }
        } else {
            if (flyTick % 10 == 0) pickFlyTarget();
            Vec3 dir = flyTarget.m_82546_(mob.asEntity().m_20182_()).m_82541_();
            // Velocity is replaced, not added to, on each tick: it is 0.3 while cruising and 0.6
            // in the dive.
            mob.asEntity().m_20256_(dir.m_82490_(0.3));
            mob.asEntity().f_19864_ = true;
        }
    }

    @Override
    public void stop() {
        flyTick = 0;
        diving = false;
        mob.asEntity().m_20242_(false);
        mob.asEntity().f_19864_ = true;
        cooldown = 80 + mob.asEntity().m_217043_().m_188503_(40); // 4-6s cooldown
    }

    private void pickFlyTarget() {
        Vec3 pos = mob.asEntity().m_20182_();
        // Each draw r is shifted by 0.5 and scaled by 16, so r = 0.75 moves the point 4 blocks
        // along that axis. The y value adds 4 plus 4 times its own draw.
        double rx = pos.f_82479_ + (mob.asEntity().m_217043_().m_188500_() - 0.5) * 16.0;
        double ry = pos.f_82480_ + 4.0 + mob.asEntity().m_217043_().m_188500_() * 4.0;
        double rz = pos.f_82481_ + (mob.asEntity().m_217043_().m_188500_() - 0.5) * 16.0;
        flyTarget = new Vec3(rx, ry, rz);
    }
}
