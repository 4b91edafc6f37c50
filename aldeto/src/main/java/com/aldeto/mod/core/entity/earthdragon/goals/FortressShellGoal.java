/*
 * Casts a defensive field. On the server it gives the caster a resistance buff and slows every
 * other living entity in a cube around it, both for a duration that grows with the caster's
 * "terrain_magic" level. It then shows particles and plays a sound, and it deals no damage.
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

public class FortressShellGoal extends MobMagicGoal {

    public FortressShellGoal(AldetoMob mob) {
        // The skill id matches the key executeSkill uses for its level lookup.
        super(mob, "terrain_magic", 5, 100, 600, 0, 0.0, 10.0,3);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        // Accepts every target, so this goal adds no condition of its own.
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = mob.getMobSkills().getOrDefault("terrain_magic", 1);
        // Example: Lv1 gives radius 5.5 and 140 ticks (7 s), and Lv4 gives radius 7 and 200 ticks.
        double radius = 5.0 + (skillLevel * 0.5);
        int duration = 120 + (skillLevel * 20);

        Vec3 mobPos = mob.asEntity().m_20182_();
        // The box is built around the caster's position point rather than its hitbox, so it is a
        // cube of side 2*radius centred there.
        AABB effectArea = new AABB(mobPos, mobPos).m_82400_(radius);

        // 自分には耐性バフ
        mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, 2, false, false,false));

        // 周囲へのデバフ。ダメージは与えないが、動きを鈍らせる
        for (LivingEntity entity : mob.asEntity().m_9236_().m_6443_(LivingEntity.class, effectArea, e -> e.m_6084_() && e != mob.asEntity())) {

            // 全ての対象（プレイヤー・Mob問わず）に移動速度低下を付与する
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 2, false, false));
        }

        // 演出
        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < 25; i++) {
                double ox = (serverLevel.f_46441_.m_188500_() - 0.5) * radius * 2;
                double oy = serverLevel.f_46441_.m_188500_() * 3;
                double oz = (serverLevel.f_46441_.m_188500_() - 0.5) * radius * 2;
                // The 25 particles land within ±radius horizontally and 0 to 3 blocks up, each
                // with a small 0.2 spread.
                serverLevel.m_8767_(ParticleTypes.f_123762_,
                        mobPos.f_82479_ + ox, mobPos.f_82480_ + oy, mobPos.f_82481_ + oz,
                        1, 0.2,0.2,0.2, 0.02);
            }
        }
        mob.asEntity().m_9236_().m_6263_(null, mobPos.f_82479_, mobPos.f_82480_, mobPos.f_82481_, SoundEvents.f_11913_,SoundSource.HOSTILE, 1.0f, 0.5f);
    }
}
