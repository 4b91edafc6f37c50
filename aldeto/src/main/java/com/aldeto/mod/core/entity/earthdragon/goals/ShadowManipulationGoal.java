/*
 * Pulls the target toward the caster and marks the pull with particles and a sound at the target.
 * executeSkill computes the unit direction from target to caster, scales it by a strength tied to
 * the "shadow_magic" level, and adds the result to the target's current motion rather than
 * replacing it. canUseSkill adds no condition of its own.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ShadowManipulationGoal extends MobMagicGoal {

    public ShadowManipulationGoal(AldetoMob mob) {
        super(mob, "shadow_magic", 7, 50, 220, 0, 10.0, 25.0, 5);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = mob.getMobSkills().getOrDefault("shadow_magic", 1);
        // The strength grows by 0.1 per level: level 1 gives 0.6 and level 5 gives 1.0.
        double pullStrength = 0.5 + (skillLevel * 0.1);

        Vec3 mobPos = mob.asEntity().m_20182_();
        Vec3 targetPos = target.m_20182_();
        // The direction is mob minus target, so it points from the target toward the caster.
        Vec3 direction = mobPos.m_82546_(targetPos).m_82541_();

        target.m_20256_(target.m_20184_().m_82549_(direction.m_82490_(pullStrength)));
        target.f_19864_ = true;

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // The particles appear one block above the target's position.
            Vec3 effectPos = targetPos.m_82520_(0, 1, 0);
            serverLevel.m_8767_(ParticleTypes.f_123785_, effectPos.f_82479_, effectPos.f_82480_, effectPos.f_82481_,
                    20, 0.5, 0.5, 0.5, 0.05);
        }

        mob.asEntity().m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11852_, SoundSource.HOSTILE, 0.5F, 1.0F);
    }
}
