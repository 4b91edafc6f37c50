/*
 * Damages and applies an effect to every living entity in a box around the caster, then scatters
 * ground-level particles and plays a sound. executeSkill scales the radius, earth-element damage
 * and effect duration by the "terrain_magic" level. Damage goes through
 * StatManagerBypass.dealDamage before each entity's effect is applied. canUseSkill adds no
 * condition of its own.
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

public class TerrainTremorStepGoal extends MobMagicGoal {

    public TerrainTremorStepGoal(AldetoMob mob) {
        super(mob, "terrain_magic", 8, 60, 750, 0, 0.0, 15.0, 4);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = mob.getMobSkills().getOrDefault("terrain_magic", 1);
        // Each level adds one block of radius, 50 damage and 10 ticks: level 4 gives a 12-block
        // radius, 800 damage and 120 ticks.
        double radius = 8.0 + (skillLevel * 1.0);
        float damage = 600 + (skillLevel * 50);
        int duration = 80 + (skillLevel * 10);

        Vec3 mobPos = mob.asEntity().m_20182_();
        // The box is centered on the caster, not the target, so a target beyond the radius is not
        // hit.
        AABB effectArea = new AABB(mobPos, mobPos).m_82400_(radius);

        for (LivingEntity entity : mob.asEntity().m_9236_().m_6443_(LivingEntity.class, effectArea, e -> e.m_6084_() && e != mob.asEntity())) {
            StatManagerBypass.dealDamage(entity, mob.asEntity(), damage, DamageTypeRegistry.earth(mob.asEntity(), null), DamageElement.EARTH);
            // The amplifier is fixed at 1 at every level; only the duration scales.
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 1, false, false));
        }

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Fifty particles are spread within ±radius on x and z, all half a block above the
            // caster's feet.
            for (int i = 0; i < 50; i++) {
                double ox = (serverLevel.f_46441_.m_188500_() - 0.5) * radius * 2;
                double oz = (serverLevel.f_46441_.m_188500_() - 0.5) * radius * 2;
                serverLevel.m_8767_(ParticleTypes.f_123762_, mobPos.f_82479_ + ox, mobPos.f_82480_ + 0.5, mobPos.f_82481_ + oz,
                        1, 0.4, 0.2, 0.4, 0.01);
            }
        }

        mob.asEntity().m_9236_().m_6263_(null, mobPos.f_82479_, mobPos.f_82480_, mobPos.f_82481_,
                SoundEvents.f_11924_, SoundSource.HOSTILE, 1.5F, 0.3F);
    }
}
