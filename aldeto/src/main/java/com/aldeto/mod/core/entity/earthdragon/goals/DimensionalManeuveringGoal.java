/*
 * Toggles a phasing state by setting the mob's noPhysics flag, run as a MobMagicGoal skill. Each
 * execution flips the state. Entering costs resources and needs the target more than 5 blocks
 * away, while leaving is free. The goal keeps running while phasing and the mob lives, and dying
 * clears the flag.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;

import java.lang.reflect.Field;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DimensionalManeuveringGoal extends MobMagicGoal {
    private boolean isPhasing = false;

    public DimensionalManeuveringGoal(AldetoMob mob) {
        super(mob, "dimensional_maneuvering", 1, 10, 0, 0, 2, 50);
    }

    @Override
    public boolean m_8045_() {
        return isPhasing && mob.asEntity().m_6084_();
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        // Already phasing: always allowed, so the next execution switches phasing off without a
        // charge.
        if (isPhasing) {
            return true;
        }
        double dist = mob.asEntity().m_20270_(target);
        // Within 5 blocks the mob stays solid.
        if (dist <= 5) return false;
        return consumeResources();
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        isPhasing = !isPhasing;

        try {
            // Sets the field by name through reflection; any exception is swallowed, so the
            // toggle, particles and sound still happen.
            Field noPhysicsField = Entity.class.getDeclaredField("noPhysics");
            noPhysicsField.setAccessible(true);
            noPhysicsField.setBoolean(mob.asEntity(), isPhasing);
        } catch (Exception ignored) {
        }

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Different particles mark entering and leaving: 20 of them, spread 0.5 around a point
            // one block above the feet.
            if (isPhasing) {
                serverLevel.m_8767_(ParticleTypes.f_123760_,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_() + 1,
                        mob.asEntity().m_20189_(), 20, 0.5, 0.5, 0.5, 0.1);
            } else {
                serverLevel.m_8767_(ParticleTypes.f_123789_,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_() + 1,
                        mob.asEntity().m_20189_(), 20, 0.5, 0.5, 0.5, 0.1);
            }
        }
        // A null player means the sound reaches all nearby players.
        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(), SoundEvents.f_11757_, SoundSource.HOSTILE, 0.3f, 1.2f);
    }

    @Override
    public void m_8037_() {
        super.m_8037_();
        // Restores normal physics if the mob has died, because the continue check stops the goal
        // once the mob is dead.
        if (!mob.asEntity().m_6084_()) {
            isPhasing = false;
            try {
                Field noPhysicsField = Entity.class.getDeclaredField("noPhysics");
                noPhysicsField.setAccessible(true);
                noPhysicsField.setBoolean(mob.asEntity(), false);
            } catch (Exception ignored) {
            }
        }
    }
}
