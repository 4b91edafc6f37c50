/*
 * Records the damage amount passed to LivingEntity.hurt for the length of that call. The amount is
 * pushed onto the deque from DamageAmountHolder.CURRENT_AMOUNT on entry and popped on return, so
 * nested hurt calls each see their own amount on top.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.util.DamageAmountHolder;

import java.util.Deque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Перехватывает фактическое количество урона, переданное в hurt().
 */
@Mixin(value = LivingEntity.class, priority = 500)
public class MixinLivingEntityHurtCapture {
    
    /**
     * Runs at HEAD, before any of hurt's own logic, so the amount is already on the stack while
     * hurt runs.
     */
    @Inject(method = "hurt", at = @At("HEAD"))
    private void aldeto$pushDamageAmount(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Сохраняем количество урона в стек
        DamageAmountHolder.CURRENT_AMOUNT.get().push(amount);
    }
    
    @Inject(method = "hurt", at = @At("RETURN"))
    private void aldeto$popDamageAmount(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Удаляем из стека
        Deque<Float> stack = DamageAmountHolder.CURRENT_AMOUNT.get();
        // Deque.pop throws NoSuchElementException on an empty deque, so the pop is skipped when
        // nothing is left.
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }
}
