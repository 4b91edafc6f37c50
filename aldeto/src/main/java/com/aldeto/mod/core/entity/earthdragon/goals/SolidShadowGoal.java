/*
 * Applies one status effect to every living entity in a box around the caster and scatters
 * particles through the same area. executeSkill widens the radius, lengthens the duration and
 * raises the amplifier with the "shadow_magic" level. It deals no damage. canUseSkill adds no
 * condition of its own.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SolidShadowGoal extends MobMagicGoal {

    public SolidShadowGoal(AldetoMob mob) {
        super(mob, "shadow_magic", 5, 40, 180, 0, 0.0, 15.0, 4);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = mob.getMobSkills().getOrDefault("shadow_magic", 1);
        // The radius grows by one block per level and the duration by 15 ticks per level: level 5
        // gives 11 blocks and 175 ticks.
        double radius = 6.0 + (skillLevel * 1.0);
        int duration = 100 + (skillLevel * 15);
        // The amplifier rises every five levels and is capped at 3: levels 1–4 give 0, 5–9 give 1,
        // 10–14 give 2, and 15 or higher give 3.
        int amplifier = Math.min(3, skillLevel / 5);

        Vec3 mobPos = mob.asEntity().m_20182_();
        AABB effectArea = new AABB(mobPos, mobPos).m_82400_(radius);

        // Every living entity in the box except the caster is affected, whether or not it is the
        // target.
        for (LivingEntity entity : mob.asEntity().m_9236_().m_6443_(LivingEntity.class, effectArea, e -> e.m_6084_() && e != mob.asEntity())) {
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, amplifier, false, false));
        }

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Twenty single particles are placed within ±radius horizontally and 0–4 blocks above
            // the caster, matching the box's horizontal reach.
            for (int i = 0; i < 20; i++) {
                double ox = (serverLevel.f_46441_.m_188500_() - 0.5) * radius * 2;
                double oy = serverLevel.f_46441_.m_188500_() * 4;
                double oz = (serverLevel.f_46441_.m_188500_() - 0.5) * radius * 2;
                serverLevel.m_8767_(ParticleTypes.f_123762_, mobPos.f_82479_ + ox, mobPos.f_82480_ + oy, mobPos.f_82481_ + oz,
                        1, 0.1, 0.1, 0.1, 0.01);
            }
        }

        // The sound plays at the caster's position, not at the target.
        mob.asEntity().m_9236_().m_6263_(null, mobPos.f_82479_, mobPos.f_82480_, mobPos.f_82481_,
                SoundEvents.f_215771_, SoundSource.HOSTILE, 1.5F, 0.5F);
    }
}
