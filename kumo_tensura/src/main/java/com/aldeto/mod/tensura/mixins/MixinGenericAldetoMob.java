/*
 * Supplies the render scale for slime evolutions by intercepting the static
 * GenericAldetoMob.getScaleForEvolution at its start; every other evolution goes through the
 * original method.
 */
package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.tensura.evolution.slime.SlimeEvolution;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Provides visual scale for Slime evolutions.
 */
@Mixin(value = GenericAldetoMob.class, remap = false)
public abstract class MixinGenericAldetoMob {

    /**
     * At HEAD with cancellable set, setReturnValue ends the original method with the given value.
     * A null or non-slime evolution fails instanceof, so nothing is set and the original runs.
     */
    @Inject(method = "getScaleForEvolution", remap = false, at = @At("HEAD"), cancellable = true)
    private static void injectGetScaleForEvolution(Evolution evo, CallbackInfoReturnable<Float> cir) {
        if (evo instanceof SlimeEvolution slime) {
            float scale;
            // Every stage yields 1.0f, so all slime stages report the same scale; change a case to
            // resize one stage.
            scale = switch (slime) {
                case SLIME -> 1.0f;
                case MASSIVE_SLIME -> 1.0f;
                case DEVIL_SLIME -> 1.0f;
                case LORD_SLIME -> 1.0f;
            };
            cir.setReturnValue(scale);
        }
    }
}
