/*
 * Deals dark-element damage and applies effects to every living entity in a box around the target,
 * including the target itself. executeSkill derives damage and effect duration from the
 * "shadow_magic" level and then loops over the entities found. Damage goes through
 * StatManagerBypass.dealDamage, and effects are applied right after it. Particles and a sound at
 * the target follow the loop. canUseSkill adds no condition of its own.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.data.DamageTypeRegistry;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ShadowSinkGoal extends MobMagicGoal {

    public ShadowSinkGoal(AldetoMob mob) {
        super(mob, "shadow_magic", 9, 60, 300, 0, 5.0, 20.0, 6);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = mob.getMobSkills().getOrDefault("shadow_magic", 1);
        // Level 5 gives 425 damage and a duration of 150 ticks.
        float damage = 300 + (skillLevel * 25);
        int duration = 100 + (skillLevel * 10);

        Vec3 targetPos = target.m_20182_();
        // The area is an axis-aligned box around the target's position, so corners reach farther
        // than 5 blocks.
        AABB effectArea = new AABB(targetPos, targetPos).m_82400_(5.0);

        // The filter skips only the caster and anything that fails m_6084_, so other mobs in the
        // box are hit as well.
        for (LivingEntity entity : mob.asEntity().m_9236_().m_6443_(LivingEntity.class, effectArea, e -> e.m_6084_() && e != mob.asEntity())) {
            StatManagerBypass.dealDamage(entity, mob.asEntity(), damage, DamageTypeRegistry.dark(mob.asEntity(), null), DamageElement.DARK);
            // Both effects use the same duration, with amplifiers 2 and 1. The two false flags
            // make them non-ambient and hide their particles.
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 2, false, false));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, duration, 1, false, false));
            // From level 5 on, a third effect is added for half the duration, which is 75 ticks at
            // level 5.
            if (skillLevel >= 5) {
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration/2, 0, false, false));
            }
        }

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123762_, targetPos.f_82479_, targetPos.f_82480_ + 1, targetPos.f_82481_,
                    30, 2.0, 1.0, 2.0, 0.1);
        }

        mob.asEntity().m_9236_().m_6263_(null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                SoundEvents.f_215771_, SoundSource.HOSTILE, 1.0F, 0.5F);
    }
}
