/*
 * Fires one explosive energy ball. On the server it computes the ball's damage from the caster's
 * magic stat and its speed from the "energy_super_attack" level. It places the ball at the
 * caster's eye, launches it along the look direction and adds it to the level, then shows a
 * particle burst and plays a sound. From there the EnergyBallEntity carries the damage and the
 * lifetime.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.others.EnergyBallEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Energy Super Attack (飛び道具化)
 */
public class EnergySuperAttackGoal extends MobMagicGoal {

    public EnergySuperAttackGoal(AldetoMob mob) {
        super(mob, "energy_super_attack", 3, 48, 0, 0, 10.0, 30.0);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        // Accepts every target, so this goal adds no condition of its own.
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = mob.getMobSkills().getOrDefault("energy_super_attack", 1);
        float magic = mob.getStatMagic();
        float baseDamage = 42.5F;
        // Damage example: magic 0 gives 42.5, magic 80 gives 42.5*2 = 85 and magic 160 gives
        // 127.5. The skill level does not enter this formula.
        float damage = baseDamage * (1f + (magic / 80f));
        int lifetime = 200; // 10秒間飛翔
        // Speed rises by 0.25/4.5 (about 0.056) per level above 1, so Lv1 is 0.5 and Lv10 is
        // 0.5+9*0.056 = 1.0.
        double speed = 0.5 + (skillLevel - 1) * (0.25/4.5); // スピードアップ

        Vec3 eyePos = mob.asEntity().m_20299_(1.0f);
        Vec3 look = mob.asEntity().m_20154_();

        // エンティティを生成
        EnergyBallEntity ball = new EnergyBallEntity(mob.asEntity().m_9236_(),mob.asEntity(), damage, lifetime,true);
        // The ball is positioned and launched before it is added to the level, so it appears at
        // the eye with its velocity already set. The final launch argument is zero spread.
        ball.m_146884_(eyePos);
        ball.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, (float)speed, 0f);

        // 爆発設定
        ball.setExplosion(3.0f, 0.5f);

        mob.asEntity().m_9236_().m_7967_(ball);

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Thirty particles burst at the launch point with a spread of 0.5 on each axis.
            serverLevel.m_8767_(ParticleTypes.f_123797_, eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_, 30, 0.5, 0.5, 0.5, 0.1);
        }
        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(),mob.asEntity().m_20189_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.5f, 0.5f);
    }
}
