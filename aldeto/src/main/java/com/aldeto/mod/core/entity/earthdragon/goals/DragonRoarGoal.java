/*
 * Implements a roar skill for an AldetoMob. On the server it plays the roar animation when the
 * caster is an EarthDragonAraba. It then gives every other living entity in a box around the
 * caster a long, high-amplifier fear effect and earth damage, both scaled by the caster's
 * "earth_dragon" level. After the hits it plays one low-pitched sound, scatters particles over the
 * same radius and registers or reinforces a trace at the caster's position through
 * MagicTraceManager.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.entity.earthdragon.EarthDragonAraba;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.MagicTraceManager;
import com.aldeto.mod.data.EffectRegistry;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * 土龍の咆哮(Dragon Roar)スキルを実装するAIゴール。
 * 周囲のエンティティに恐怖(Fear)のデバフとダメージを与える「咆哮」スキルです。
 */
public class DragonRoarGoal extends MobMagicGoal {

    /**
     * The skill id passed here matches the key executeSkill uses for its level lookup, so change
     * both together.
     */
    public DragonRoarGoal(AldetoMob mob) {
        // "earth_dragon"スキルを使用
        super(mob, "earth_dragon", 1, 85, 16, 0, 0.0, 30.0,2);
    }

    /**
     * 咆哮の発動判定。
     * 常に true を返します。
     */
    @Override
    protected boolean canUseSkill(LivingEntity target) {
        // Accepts every target, so this goal adds no condition of its own before executeSkill.
        return true;
    }

    /**
     * 咆哮スキルの実処理。
     * - 周囲のエンティティにデバフとダメージを与える
     * - アニメーションとパーティクル、サウンドを発生させる
     * - 痕跡マネージャにスキル痕を登録／強化する
     */
    @Override
    protected void executeSkill(LivingEntity target) {
        // クライアント側では何もしない
        if (mob.asEntity().m_9236_().f_46443_) return;

        // サーバー側でアニメーションを発火
        if (this.mob.asEntity() instanceof EarthDragonAraba araba) {
            // Only EarthDragonAraba plays the roar animation. Other AldetoMob users still apply
            // the fear and damage, just without the animation.
            araba.triggerRoarAnimation();
        }

        // スキルレベルを取得（デフォルトはLv1）
        int skillLevel = mob.getMobSkills().getOrDefault("earth_dragon", 1);

        // 咆哮の範囲 (当たり判定の大きさから算出、最低5)
        double radius = Math.max(5.0,Math.max(mob.asEntity().m_20191_().m_82362_(),
                        mob.asEntity().m_20191_().m_82385_()) * 3);

        // Radius example: if the larger of the two measured hitbox sizes is 2, the radius is 6,
        // and anything up to 5/3 is clamped to 5. The box grows the hitbox by that radius on every
        // side, so reach is counted from the hitbox edges.
        AABB boundingBox = mob.asEntity().m_20191_().m_82400_(radius);
        // 範囲内のエンティティを取得（自身は除外、生存している対象のみ）
        for (LivingEntity entity : mob.asEntity().m_9236_().m_6443_(LivingEntity.class, boundingBox, e -> {
            // Leaves out the caster itself and entities that are no longer alive, so the roar
            // never hits its own user.
            return e != mob.asEntity() && e.m_6084_();
        })) {

            // 恐怖（Fear）のデバフを付与：レベルに応じて（20+Lv*10秒）
            int durationTicks = (20 + skillLevel * 10) * 20;

            // Duration example: Lv1 gives (20+10)*20 = 600 ticks and Lv3 gives 1000 ticks.
            // Amplifier 9 is the tenth effect level, and each target gets its own new instance.
            // The damage below is 28 at Lv1 and 44 at Lv3.
            entity.m_7292_(new MobEffectInstance(EffectRegistry.FEAR.get(), durationTicks, 9, false, true, true));

            // ダメージ算出（基礎20 + Lv*8）
            float damage = 20.0f + (skillLevel * 8.0f);

            // ダメージソースは自身を発生源とする
            DamageSource source = mob.asEntity().m_9236_().m_269111_().m_269104_(mob.asEntity(), mob.asEntity());

            // ダメージを適用
            StatManagerBypass.dealDamage(entity, mob.asEntity(), damage, source, DamageElement.EARTH);
        }

        // サウンド（低めの衝撃）を鳴らす
        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(), SoundEvents.f_12554_, SoundSource.HOSTILE, 1.0f, 0.5f);

        // パーティクル（サーバーからの強めのエフェクト）
        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Each of the 30 particles lands at a random offset within ±radius on the two
            // horizontal axes and ±1 block vertically around the caster, so radius 6 spreads them
            // over a 12 by 12 area.
            for (int i = 0; i < 30; i++) {
                double ox = (mob.asEntity().m_217043_().m_188500_() - 0.5) * radius * 2;
                double oy = (mob.asEntity().m_217043_().m_188500_() - 0.5) * 2;
                double oz = (mob.asEntity().m_217043_().m_188500_() - 0.5) * radius * 2;
                serverLevel.m_8767_(ParticleTypes.f_235902_, mob.asEntity().m_20185_() + ox, mob.asEntity().m_20186_() + oy, mob.asEntity().m_20189_() + oz, 1, 0, 0, 0, 0);
            }
        }

        // 痕跡マネージャにスキル痕を登録／既存の痕があれば強化する
        MagicTraceManager.registerOrReinforceTrace(mob.asEntity().m_9236_(), mob.asEntity().m_20183_(), 20);
    }
}
