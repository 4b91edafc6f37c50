/*
 * Hooks three LivingEntity methods. When a villager is hurt by a living attacker, it compares
 * threat values from ExpManager and either targets that attacker or drops it as its current
 * target. For initialized players who are neither in human form, rendering the race model nor of
 * the human race, the value returned by getEyeHeight is rescaled by the current evolution's size
 * factor. Before an effect is applied, canBeAffected is forced to false when the entity owns a
 * matching nullification skill; each effect is first mapped to its own skill, then checked against
 * the general status-condition skill.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.data.EffectRegistry;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public class MixinLivingEntity {

    /**
     * Ratio the attacker's threat must reach against the villager's; with villager threat 10, an
     * attacker at 15 counts as a threat and one at 14.9 does not.
     */
    private static final float THREAT_RATIO_THRESHOLD = 1.5f;

    // ==================== Mob 反抗逻辑 ====================

    @Inject(method = "hurt", at = @At("HEAD"))
    private void aldeto$hurt(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Runs at HEAD and only for villagers; the callback is never cancelled, so vanilla hurt
        // handling always continues afterward.
        if ((Object) this instanceof Villager villager) {
            Entity raw = source.m_7639_();
            // A null or non-living result from m_7639_ fails the instanceof test and is ignored.
            if (raw instanceof LivingEntity attacker) {
                villager.m_6703_(attacker);

                // 村民始终记录最后伤害它的攻击者
                // 仅当攻击者威胁低于村民威胁的 1.5 倍时才将其设为目标
                if (!isAttackerThreat(attacker, villager)) {
                    // 攻击者威胁不足 → 村民将其设为目标
                    villager.m_6710_(attacker);
                } else if (villager.m_5448_() == attacker) {
                    // 攻击者威胁过高 → 村民放弃以其为目标
                    villager.m_6710_(null);
                }
            }
        }
    }

    /**
     * 判断攻击者是否构成威胁（Pure Threat >= Villager * 1.5）。
     */
    private boolean isAttackerThreat(Entity attacker, Villager villager) {
        float attackerThreat = ExpManager.getThreat(attacker);
        float villagerThreat = ExpManager.getThreat(villager);
        // A villager threat of 0 or less makes the check false, so any attacker is targeted
        // whatever its own threat.
        if (villagerThreat <= 0) return false;
        // Equality already counts: the attacker must reach at least 1.5 times the villager's value
        // to be treated as a threat.
        return attackerThreat >= villagerThreat * THREAT_RATIO_THRESHOLD;
    }

    // ==================== 眼睛高度缩放 ====================
    @Inject(method = "getEyeHeight(Lnet/minecraft/world/entity/Pose;Lnet/minecraft/world/entity/EntityDimensions;)F", at = @At("RETURN"), cancellable = true)
    private void aldeto$scaleEyeHeight(Pose pose, EntityDimensions dimensions,
                                          CallbackInfoReturnable<Float> cir) {
        // Only players are rescaled; injecting at RETURN adjusts the value vanilla already
        // computed, and an absent capability leaves it untouched.
        if ((Object) this instanceof Player player) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                // 仅处理已初始化、非人形、未渲染种族模型且非人类种族的玩家
                if (!data.isInitialized() || data.isHumanForm() || data.isRenderRaceModel() || data.isHumanRace()) {
                    return;
                }

                // A scale of exactly 1.0 keeps the vanilla value.
                float scale = SizeHandler.getScaleForEvolution(data.getCurrentEvolution());
                if (scale != 1.0f) {
                    if(!pose.equals(Pose.SLEEPING)) {
                        // Outside sleeping, 0.1 is subtracted before scaling, so a vanilla 1.62
                        // with scale 0.5 becomes (1.62 - 0.1) * 0.5 = 0.76; the sleeping branch
                        // only multiplies.
                        cir.setReturnValue((cir.getReturnValue() - 0.1f) * scale);
                    } else {
                        cir.setReturnValue(cir.getReturnValue() * scale);
                    }
                }
            });
        }
    }

    // ==================== 效果免疫系统 ====================

    /**
     * 核心注入：在 LivingEntity.canBeAffected 判定处拦截免疫的效果。
     */
    @Inject(method = "canBeAffected", at = @At("HEAD"), cancellable = true)
    private void aldeto$canBeAffected(
            MobEffectInstance effectInstance,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // When no block is needed, the callback is left alone and vanilla's own canBeAffected
        // logic decides.
        LivingEntity self = (LivingEntity) (Object) this;
        MobEffect effect = effectInstance.m_19544_();
        if (effect == null) return;

        if (shouldBlockEffect(self, effect)) {
            // Setting a return value on this cancellable HEAD hook ends the original method, so
            // vanilla checks never run for a blocked effect.
            cir.setReturnValue(false);
        }
    }

    /**
     * 判断是否应该阻止给定效果的施加。
     */
    private boolean shouldBlockEffect(LivingEntity target, MobEffect effect) {
        // The specific skill is checked first, and anything it does not cover falls through to the
        // general skill. For example, SPIDER_POISON is blocked by either
        // deadly_poison_nullification or status_condition_nullification. FEAR appears only in the
        // specific mapping, so it needs fear_nullification.
        String nullificationSkillId = getNullificationSkillId(effect);
        if (nullificationSkillId != null && hasNullificationSkill(target, nullificationSkillId)) {
            return true;
        }
        if (isStatusConditionEffect(effect) && hasNullificationSkill(target, "status_condition_nullification")) {
            return true;
        }
        return false;
    }

    /**
     * 判断效果是否属于「状态条件」类别。
     */
    private boolean isStatusConditionEffect(MobEffect effect) {
        // Matching is by identity against registry entries. PARALYSIS, SPIDER_POISON and f_19614_
        // appear here as well as in the specific mapping, which lets the general skill cover them
        // too.
        return effect == EffectRegistry.PARALYSIS.get()
                || effect == EffectRegistry.SPIDER_POISON.get()
                || effect == MobEffects.f_19614_
                || effect == MobEffects.f_19615_
                || effect == MobEffects.f_19597_
                || effect == MobEffects.f_19599_
                || effect == MobEffects.f_19610_
                || effect == MobEffects.f_19612_
                || effect == MobEffects.f_19613_
                || effect == MobEffects.f_19604_
                || effect == MobEffects.f_19602_;
    }

    /**
     * 返回效果对应的免疫技能 ID。
     * 返回 null 表示该效果不属于可免疫的效果。
     */
    private String getNullificationSkillId(MobEffect effect) {
        if (effect == null) return null;
        // Tests run in this order and the first match wins; an unlisted effect returns null, which
        // makes the caller skip the specific check.
        if (effect == EffectRegistry.SPIDER_POISON.get()
                || effect == MobEffects.f_19614_) {
            return "deadly_poison_nullification";
        }
        if (effect == EffectRegistry.PARALYSIS.get()) return "paralysis_nullification";
        if (effect == EffectRegistry.FEAR.get()) return "fear_nullification";
        if (effect == MobEffects.f_19597_
                || effect == MobEffects.f_19599_
                || effect == MobEffects.f_19610_
                || effect == MobEffects.f_19612_
                || effect == MobEffects.f_19613_
                || effect == MobEffects.f_19604_
                || effect == MobEffects.f_19602_
                || effect == MobEffects.f_19615_) {
            return "status_condition_nullification";
        }
        return null;
    }

    /**
     * Players need the skill to be present and enabled, and its level is not checked. AldetoMob
     * needs a level above 0. Any other entity is never immune.
     */
    private boolean hasNullificationSkill(LivingEntity target, String skillId) {
        if (target instanceof Player player) {
            return SpiderCapability.getSpiderData(player)
                    .map(data -> {
                        // A missing skill instance or a disabled one yields false, and an absent
                        // capability also ends in false through orElse.
                        SkillInstance instance = data.getSkillInstance(skillId);
                        return instance != null && instance.isEnabled();
                    }).orElse(false);
        }
        if (target instanceof AldetoMob km) {
            // A skill absent from the mob's map gives null and counts as not owned, as does a
            // level of 0.
            Integer level = km.getMobSkills().get(skillId);
            return level != null && level > 0;
        }
        return false;
    }
}
