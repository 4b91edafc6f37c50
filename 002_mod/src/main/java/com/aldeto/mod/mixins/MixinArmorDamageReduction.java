package com.aldeto.mod.mixins;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class MixinArmorDamageReduction {

    @Shadow
    protected abstract void m_6472_(DamageSource damageSource, float amount);

    /**
     * 禁用护甲减伤，但仍会消耗护甲耐久。
     */
    @Inject(method = "getDamageAfterArmorAbsorb", at = @At("HEAD"), cancellable = true)
    private void aldeto$disableArmorReduction(DamageSource damageSource, float amount, CallbackInfoReturnable<Float> cir) {
        // Called here because setting a return value at HEAD skips the whole vanilla body; as in
        // vanilla, not for sources that bypass armor.
        if (!damageSource.m_269533_(net.minecraft.tags.DamageTypeTags.f_268490_)) {
            m_6472_(damageSource, amount);
        }
        // The amount comes back unchanged: 10 incoming damage stays 10 whatever armor is worn.
        cir.setReturnValue(amount);
    }
}
