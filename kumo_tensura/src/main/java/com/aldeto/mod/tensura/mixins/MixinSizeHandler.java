/*
 * Intercepts SizeHandler's getScaleForEvolution at its head and, for slime evolutions, returns a
 * fixed body scale per stage instead of running the original calculation. Any other evolution
 * falls through untouched, so the base scale logic still applies to it.
 */
package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.tensura.evolution.slime.SlimeEvolution;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to provide custom scale for Tensura slime evolutions.
 * <p>
 * Inject at:
 * - getScaleForEvolution() to return custom scale for Tensura slimes
 */
@Mixin(value = SizeHandler.class, remap = false)
public abstract class MixinSizeHandler
{
    /**
     * Override scale calculation for Tensura slime evolutions.
     */
    @SuppressWarnings("unused")
    @Inject(method = "getScaleForEvolution", remap = false, at = @At("HEAD"), cancellable = true)
    private static void injectGetScaleForEvolution(Evolution evolution, CallbackInfoReturnable<Float> cir)
    {
        boolean isSlime = false;
        SlimeEvolution slimeEvolution = null;
        if (evolution instanceof SlimeEvolution) {
            isSlime = true;
            slimeEvolution =  (SlimeEvolution) evolution;
        }
        if (isSlime) {
            // The switch expression has no default, so the compiler requires every SlimeEvolution
            // constant to be listed; adding a stage means adding a scale here. For example,
            // MASSIVE_SLIME yields 0.7f.
            float scale = switch (slimeEvolution) {
                case SLIME -> 0.4f;
                case MASSIVE_SLIME -> 0.7f;
                case DEVIL_SLIME -> 1.2f;
                case LORD_SLIME -> 1.5f;
            };
            // Setting the return value cancels the original method, because the injection is
            // cancellable.
            cir.setReturnValue(scale);
        }
    }
}
