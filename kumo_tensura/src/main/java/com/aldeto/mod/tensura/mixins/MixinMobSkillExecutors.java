/*
 * Registers a skill executor named "coercion" with MobSkillExecutors once that class finishes
 * static initialization. canUse gates the skill on a target near enough to the mob. execute
 * charges MP, plays a sound and spawns a CoercionWaveEntity, then finds living entities inside a
 * 20-unit cylinder along the mob's look direction and gives each one FEAR. isInTube does the exact
 * cylinder test after a coarse box query, and calculateFearAmplifier lowers FEAR strength as the
 * victim's threat nears twice the caster's.
 */
package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.skillai.MobSkillExecutors;
import com.aldeto.mod.core.entity.skillai.SkillExecutor;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.logic.effect.EffectSourceManager;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.tensura.KumoAddonTensura;
import com.aldeto.mod.tensura.entity.CoercionWaveEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MobSkillExecutors.class)
public abstract class MixinMobSkillExecutors {

    /**
     * Injecting at the TAIL of <clinit> runs this once, when MobSkillExecutors is first loaded and
     * after its own static setup.
     */
    @Inject(method = "<clinit>", remap = false, at = @At("TAIL"))
    private static void injectRegisterCoercionExecutor(CallbackInfo ci) {
        MobSkillExecutors.register("coercion", new SkillExecutor() {
            @Override
            public boolean canUse(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (target == null || !target.m_6084_()) return false;
                return mob.asEntity().m_20280_(target) <= 400.0;
            }

            @Override
            public int getMaxMode() { return 1; }

            @Override
            public void execute(AldetoMob mob, LivingEntity target, int skillLevel, int modeIndex) {
                if (mob.asEntity().m_9236_().f_46443_) return;

                // The animation starts before the MP check, so it still plays when consumeMobMP
                // refuses and execute returns. The cost is 10 plus 5 per level, so skillLevel 3
                // costs 25.
                mob.triggerAttackAnimation("coercion", modeIndex);

                // Тратим ману
                if (!mob.consumeMobMP(10 + skillLevel * 5)) return;

                // Вычисляем луч
                Vec3 eyePos = mob.asEntity().m_146892_();
                Vec3 lookVec = mob.asEntity().m_20252_(1.0f).m_82541_();
                // The tube runs from the eye position to a point twenty lookVec lengths ahead, and
                // the same eyePos and lookVec also aim the wave entity.
                Vec3 tubeEnd = eyePos.m_82549_(lookVec.m_82490_(20.0));

                // The sound and the wave entity need a ServerLevel, but the target search below
                // runs whether or not this cast succeeds.
                if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
                    serverLevel.m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                            SoundEvents.f_12554_, SoundSource.HOSTILE, 2.0f, 0.6f);

                    serverLevel.m_7967_(new CoercionWaveEntity(
                            KumoAddonTensura.COERCION_WAVE.get(), serverLevel, eyePos, lookVec));
                }

                // Ищем цели
                double tubeRadius = 1.5; // Радиус трубы
                // The box spans both tube ends and is widened by tubeRadius on every axis, so it
                // holds the whole cylinder. For example, eye x=0 and end x=20 give x from -1.5 to
                // 21.5. The box only narrows the query, and isInTube does the exact test.
                AABB tubeBox = new AABB(
                        Math.min(eyePos.f_82479_, tubeEnd.f_82479_) - tubeRadius, Math.min(eyePos.f_82480_, tubeEnd.f_82480_) - tubeRadius, Math.min(eyePos.f_82481_, tubeEnd.f_82481_) - tubeRadius,
                        Math.max(eyePos.f_82479_, tubeEnd.f_82479_) + tubeRadius, Math.max(eyePos.f_82480_, tubeEnd.f_82480_) + tubeRadius, Math.max(eyePos.f_82481_, tubeEnd.f_82481_) + tubeRadius
                );

                // The caster is excluded. Each candidate is tested by the single point that
                // m_82399_ gives for its box, so an entity is caught only when that point lies in
                // the tube.
                List<LivingEntity> targets = mob.asEntity().m_9236_().m_6443_(LivingEntity.class, tubeBox,
                        e -> e != mob.asEntity() && e.m_6084_() && isInTube(eyePos, tubeEnd, e.m_20191_().m_82399_(), tubeRadius));

                int fearCount = 0;
                for (LivingEntity t : targets) {
                    int amplifier = calculateFearAmplifier(mob, t, skillLevel);
                    if (amplifier > 0) {
                        int duration = 100 + (skillLevel * 20); // 5s + 1s per skill lvl
                        EffectSourceManager.setSource(t, EffectRegistry.FEAR.get(), mob.asEntity());
                        EffectHelper.applyEffect(mob.asEntity(), t, EffectRegistry.FEAR.get(), duration, amplifier);
                        fearCount++;
                    }
                }
            }

            // Хелпер: проверяет, находится ли точка внутри цилиндра
            private boolean isInTube(Vec3 start, Vec3 end, Vec3 point, double radius) {
                Vec3 tubeDir = end.m_82546_(start);
                double tubeLength = tubeDir.m_82553_();
                if (tubeLength < 0.001) return false;
                tubeDir = tubeDir.m_82541_();
                Vec3 toPoint = point.m_82546_(start);
                // projection is how far along the tube axis the point sits. Values below 0 or
                // above tubeLength mean the point is before the start or past the end, so the
                // cylinder has flat ends instead of running on forever.
                double projection = toPoint.m_82526_(tubeDir);
                if (projection < 0 || projection > tubeLength) return false;
                Vec3 projected = start.m_82549_(tubeDir.m_82490_(projection));
                return projected.m_82554_(point) <= radius;
            }

            // Хелпер: рассчитывает уровень эффекта по разнице угроз
            private int calculateFearAmplifier(AldetoMob mob, LivingEntity target, int skillLevel) {
                float targetThreat = ExpManager.getThreat(target);
                float userThreat = ExpManager.getThreat(mob.asEntity());
                // A caster with zero or negative threat always gives full strength, and this also
                // keeps the division below from using a zero divisor.
                if (userThreat <= 0.0f) return skillLevel;

                float ratio = targetThreat / userThreat;
                if (ratio >= 2.0f) return 0; // Цель вдвое опаснее — страха нет
                if (ratio <= 1.0f) return skillLevel; // Полный страх

                // Линейное затухание: ratio = 1.0 -> mult = 1.0 | ratio = 2.0 -> mult = 0.0
                float reductionFactor = Math.max(0.0f, Math.min(1.0f, 2.0f - ratio));
                // Between ratio 1 and 2, strength falls linearly and is rounded. skillLevel 4 at
                // ratio 1.5 gives 2, while ratio 1.9 gives round(0.4) = 0, so that target gets no
                // FEAR.
                return Math.round(skillLevel * reductionFactor);
            }
        });
    }
}
