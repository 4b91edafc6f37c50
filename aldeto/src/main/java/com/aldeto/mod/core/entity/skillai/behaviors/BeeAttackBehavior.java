/*
 * Drives a simple melee chase while the mob holds a target. tick turns the mob toward the target
 * and issues a move order when it is farther than 3.0. It strikes with the "poison_sting"
 * animation whenever the target is within reach and the 20-tick cooldown has run out.
 */
package com.aldeto.mod.core.entity.skillai.behaviors;

import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.skillai.MobBehavior;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class BeeAttackBehavior implements MobBehavior {

    private final GenericAldetoMob mob;
    private final double speed;
    private int attackCooldown = 0;

    public BeeAttackBehavior(GenericAldetoMob mob) {
        this(mob, 1.0);
    }

    public BeeAttackBehavior(GenericAldetoMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
    }

    @Override
    public boolean canUse() {
        LivingEntity target = ((Mob)mob.asEntity()).m_5448_();
        return target != null && target.m_6084_();
    }

    @Override
    public boolean canContinueToUse() {
        // This uses the same test as canUse, so the behavior runs for as long as the target passes
        // it.
        LivingEntity target = ((Mob)mob.asEntity()).m_5448_();
        return target != null && target.m_6084_();
    }

    @Override
    public void start() {
        attackCooldown = 0;
    }

    @Override
    public void tick() {
        LivingEntity target = ((Mob)mob.asEntity()).m_5448_();
        if (target == null) return;

        // 1. Move towards target
        ((Mob)mob.asEntity()).m_21563_().m_24960_(target, 30, 30);
        
        double dist = mob.asEntity().m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        if (dist > 3.0) {
            ((Mob)mob.asEntity()).m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), speed);
        }

        // 2. Perform Attack
        // Logic: If in range, trigger the animation and hit the target directly.
        double reach = mob.asEntity().m_20205_() * 2.0F * mob.asEntity().m_20205_() * 2.0F + target.m_20205_();
        if (dist <= reach && attackCooldown <= 0) {
            attackCooldown = 20; // 1 second cooldown
            mob.triggerAttackAnimation("poison_sting", 1);
            mob.asEntity().m_7327_(target);
        }

        // The decrement also runs on the attack tick, so 20 becomes 19 at once and the next strike
        // comes exactly 20 ticks after the last.
        if (attackCooldown > 0) attackCooldown--;
    }

    @Override
    public void stop() {
        attackCooldown = 0;
    }
}
