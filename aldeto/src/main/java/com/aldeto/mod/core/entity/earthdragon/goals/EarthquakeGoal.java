/*
 * Implements an instant ground-shaking area attack. On the server it reads the caster's
 * "seismic_magic" level, hits every other living entity in a box around the caster with
 * level-scaled earth damage, slows each one and plays a single deep sound. Nothing is spawned or
 * recorded, so each execution is one pulse.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.data.DamageTypeRegistry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/*
 * 地震スキルを実装するAIゴール。
 * 周囲の生存対象にレベルに応じたダメージと鈍化を与えます。
 */
public class EarthquakeGoal extends MobMagicGoal {

    /**
     * Uses the same "seismic_magic" key as FaultLineGoal, so one level value scales both skills.
     */
    public EarthquakeGoal(AldetoMob mob) {
        // "seismic_magic"スキルを使用
      super(mob,"seismic_magic",  2, 80 , 480,0,0.0, 15.0,2);
    }

    /*
     * 発動条件：常に true。
     */
    @Override
    protected boolean canUseSkill(LivingEntity target) {
        // Accepts every target, so this goal adds no condition of its own.
        return true;
    }

    /*
     * スキル効果の実行。範囲は水平 8.0 ブロック、上下 4.0 ブロック。
     * 範囲内の生存対象にダメージと鈍化を与えます。
     */
    @Override
    protected void executeSkill(LivingEntity target) {
        // Returns on the client side, so damage and effects are applied only by the server.
        if (mob.asEntity().m_9236_().f_46443_) return;

        // レベル参照（mobSkills 未設定時は Lv1）
        int skillLevel = mob.getMobSkills().getOrDefault("seismic_magic", 1);

        // ダメージ（レベルに応じて増加）
        float damagePerTick = 150 + (skillLevel * 15);
        double radius = 8.0; // 効果範囲の半径
        // The box grows the caster's hitbox by 8 horizontally and 4 vertically, so reach is
        // counted from the hitbox edges rather than the centre.
        AABB earthquakeAABB = mob.asEntity().m_20191_().m_82377_(radius, 4.0, radius); // 上下にも少し範囲を持つ

        // Damage example: Lv1 deals 150+15 = 165 and Lv5 deals 225, applied once per entity per
        // execution. The caster and dead entities are filtered out by the query.
        for (LivingEntity entity : mob.asEntity().m_9236_().m_6443_(LivingEntity.class, earthquakeAABB, e -> e.m_6084_() && e != mob.asEntity())) {
            // 地震ダメージと、3秒間の鈍化を付与

            StatManagerBypass.dealDamage(entity,
                mob.asEntity(),
                damagePerTick,
                DamageTypeRegistry.earth(mob.asEntity(), null),
                DamageElement.EARTH);

            // Amplifier 2 is the third effect level, and the two false flags keep the effect
            // non-ambient and without particles.
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2, false, false));
        }

        // サウンド（低いドン）
        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0f, 0.3f);

    }

}
