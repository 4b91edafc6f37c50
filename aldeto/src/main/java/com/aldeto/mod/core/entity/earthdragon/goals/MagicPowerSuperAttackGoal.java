/*
 * Performs a close-range burst around the caster. On the server it deals earth damage derived from
 * the caster's attack stat to every other living entity within 2.5 blocks of its hitbox. It then
 * emits a particle puff and a loud, low sound.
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

public class MagicPowerSuperAttackGoal extends MobMagicGoal {

    public MagicPowerSuperAttackGoal(AldetoMob mob) {
        // スキルID: "magic_power_super_attack"
        super(mob, "magic_power_super_attack", 1, 40, 0, 0,5.0,15.0);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        // Accepts every target, so this goal adds no condition of its own.
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;


        int skillLevel = mob.getMobSkills().getOrDefault("magic_power_super_attack", 1);

        // ダメージ計算: 攻撃ステータス × 0.15 × 10
        float attackStat = mob.getStatAttack();
        // Damage is attack*1.5, so attack 40 gives 60 and attack 0 gives 0. It does not depend on
        // the skill level.
        float damage = attackStat * 0.15f * 10;

        // 範囲: 半径 2.5ブロック
        float radius = 2.5f;
        // Grows the hitbox by 2.5 on every side, so larger casters reach further from their
        // centre.
        AABB aoeBox = mob.asEntity().m_20191_().m_82400_(radius);

        // 範囲内の敵を取得して滅多斬り
        for (LivingEntity entity : mob.asEntity().m_9236_().m_6443_(LivingEntity.class, aoeBox, e -> e.m_6084_() && e != mob.asEntity())) {

            // The same damage value is applied to each entity found, and the query filters out the
            // caster and dead entities.
            StatManagerBypass.dealDamage(entity,
                    mob.asEntity(),
                    damage,
                    DamageTypeRegistry.earth(mob.asEntity(),null),DamageElement.EARTH);
        }

        // サーバーサイド: パーティクルなど
        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Ten particles appear one block above the caster's feet with a spread of 1 on each
            // axis.
            serverLevel.m_8767_(ParticleTypes.f_123813_, mob.asEntity().m_20185_(), mob.asEntity().m_20186_() + 1, mob.asEntity().m_20189_(), 10, 1.0, 1.0, 1.0, 0.1);
        }

        // サウンド
        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0f, 0.3f);
    }

}
