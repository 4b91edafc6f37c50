/*
 * Takes over LivingEntity's two damage-absorption steps with head injections that always cancel
 * and supply their own result. The armor step returns the incoming amount unchanged, after calling
 * the shadowed m_6472_ when the source is not tagged f_268490_. The magic step subtracts flat
 * slices of max health: first per level of effect f_19606_, then per level from
 * EnchantmentHelper.m_44856_ over m_6168_, each result floored at zero. Damage removed by the
 * effect is recorded as a custom stat, on the hurt ServerPlayer or else on a ServerPlayer returned
 * by the source's m_7639_.
 */
package com.aldeto.mod.mixins;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 装甲伤害减免Mixin
 *
 * 覆盖 LivingEntity 的 getDamageAfterArmorAbsorb 和 getDamageAfterMagicAbsorb：
 * - 护甲不再减少伤害（仍会调用 hurtArmor 消耗护甲耐久）
 * - 抗性提升效果每级固定减免生命上限2.5%的伤害
 * - 每级保护附魔固定减免生命上限0.5%的伤害
 */
@Mixin(LivingEntity.class)
public abstract class MixinArmorDamageReduction {

    @Shadow
    protected abstract void m_6472_(DamageSource pSource, float pDamage);

    @Inject(method = "getDamageAfterArmorAbsorb", at = @At("HEAD"), cancellable = true)
    private void aldeto$disableArmorReduction(DamageSource pDamageSource, float pDamageAmount, CallbackInfoReturnable<Float> cir) {
        // m_6472_ still runs with the full, unreduced amount before the early return, except for
        // sources that bypass armor, matching vanilla.
        if (!pDamageSource.m_269533_(DamageTypeTags.f_268490_)) {
            this.m_6472_(pDamageSource, pDamageAmount);
        }
        // 返回原始伤害值，不应用护甲减免
        // 保护减免由getDamageAfterMagicAbsorb处理（固定百分比）
        cir.setReturnValue(pDamageAmount);
    }

    @Inject(method = "getDamageAfterMagicAbsorb", at = @At("HEAD"), cancellable = true)
    private void aldeto$flatDamageReduction(DamageSource source, float amount, CallbackInfoReturnable<Float> cir) {
        LivingEntity self = (LivingEntity)(Object)this;
        // Sources tagged f_268437_ skip both the effect and the enchantment reduction and keep
        // their full amount.
        if (source.m_269533_(DamageTypeTags.f_268437_)) {
            cir.setReturnValue(amount);
            return;
        }

        if (self.m_21023_(MobEffects.f_19606_) && !source.m_269533_(DamageTypeTags.f_268630_)) {
            // The amplifier starts at zero, so adding one gives the level that the reduction
            // scales with.
            int effectLevel = (self.m_21124_(MobEffects.f_19606_).m_19564_() + 1);
            // Example: max health 20 and amplifier 1 give level 2, so 20 * 2 / 40 = 1.0 is
            // subtracted.
            float effectReduction = self.m_21233_() * ((float)effectLevel / 40F); // Each level negates 2.5% of max health
            float finalDamage = Math.max(0, amount - effectReduction);
            // This is measured after flooring, so a 0.6 hit against a 1.0 reduction records only
            // 0.6 as negated.
            float effectNegated = amount - finalDamage;

            // 跟踪效果抵抗统计
            if (effectNegated > 0 && effectNegated < Float.MAX_VALUE) {
                // Stats store tenths, rounded, so 0.6 negated is recorded as 6.
                if (self instanceof ServerPlayer serverPlayer) {
                    // 受伤方：记录抵抗的伤害
                    // Stats.f_12988_ = Stats.CUSTOM
                    serverPlayer.m_6278_(Stats.f_12988_.m_12902_(Stats.f_12934_), Math.round(effectNegated * 10.0f));
                } else if (source.m_7639_() instanceof ServerPlayer attackerPlayer) {
                    // 攻击方：记录被目标抵抗的伤害
                    attackerPlayer.m_6278_(Stats.f_12988_.m_12902_(Stats.f_12930_), Math.round(effectNegated * 10.0f));
                }
            }

            amount = finalDamage;
        }

        // Zero here means the effect absorbed everything, so the enchantment step is skipped.
        if (amount <= 0.0F) {
            cir.setReturnValue(0.0F);
            return;
        }

        // Tag f_268413_ skips only the enchantment step; the effect reduction above has already
        // been applied.
        if (source.m_269533_(DamageTypeTags.f_268413_)) {
            cir.setReturnValue(amount);
            return;
        }

        int protLevel = EnchantmentHelper.m_44856_(self.m_6168_(), source);
        if (protLevel > 0) {
            // Example: level 10 with max health 20 removes 20 * 10 / 200 = 1.0; a level of 0 or
            // less leaves the amount unchanged.
            float protectionReduction = self.m_21233_() * ((float)protLevel / 200F); // 200 Levels negate 100% of max health
            amount = Math.max(0, amount - protectionReduction);
        }

        cir.setReturnValue(amount);
    }
}
