/*
 * Deals earth-element damage to a limited number of living entities around the target, then shows
 * particles and plays a sound there. canUseSkill gates the cast on consumeResources() and a
 * 25-block range. executeSkill scales damage and the hit cap with the "terrain_attack" level and
 * stops the loop once the cap is reached.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TerrainAttackGoal extends MobMagicGoal {

    public TerrainAttackGoal(AldetoMob mob) {
        // Seven arguments are passed here, while the other goals pass eight to MobMagicGoal.
        super(mob, "terrain_attack", 10, 60, 200, 0, 8.0, 25.0);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        // With &&, consumeResources() is evaluated on every call, and the distance test runs only
        // when it returns true.
        return consumeResources() && distanceTo(target) <= 25.0;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = mob.getMobSkills().getOrDefault("terrain_attack", 1);
        float damage = 800 + (skillLevel * 80);
        // The cap rises by one every three levels: level 1 gives 3, level 3 gives 4, and level 6
        // gives 5. Damage is 880 at level 1.
        int numTargets = 3 + (skillLevel / 3);

        Vec3 targetPos = target.m_20318_(1.0F);
        // The box extends 8 blocks around the target position, and the caster is excluded by the
        // filter.
        AABB area = new AABB(targetPos, targetPos).m_82400_(8.0);

        int hit = 0;
        for (LivingEntity entity : mob.asEntity().m_9236_().m_6443_(LivingEntity.class, area, e -> e.m_6084_() && e != mob.asEntity())) {
            // Which entities are hit when more are present than the cap depends on the order of
            // the returned list.
            if (hit >= numTargets) break;
            StatManagerBypass.dealDamage(entity, mob.asEntity(), damage, DamageTypeRegistry.earth(mob.asEntity(), null), DamageElement.EARTH);
            hit++;
        }

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Forty particles fill only ±5 blocks horizontally and 0–3 blocks up, which is smaller
            // than the 8-block damage box.
            for (int i = 0; i < 40; i++) {
                double ox = (serverLevel.f_46441_.m_188500_() - 0.5) * 10;
                double oy = serverLevel.f_46441_.m_188500_() * 3;
                double oz = (serverLevel.f_46441_.m_188500_() - 0.5) * 10;
                serverLevel.m_8767_(ParticleTypes.f_123762_, targetPos.f_82479_ + ox, targetPos.f_82480_ + oy, targetPos.f_82481_ + oz,
                        1, 0.3, 0.3, 0.3, 0.02);
            }
        }

        mob.asEntity().m_9236_().m_6263_(null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                SoundEvents.f_11913_, SoundSource.HOSTILE, 1.2F, 0.8F);
    }
}
