/*
 * Overrides SpiderModelConfig.getPrefix at its head so slime evolutions get the model prefix
 * "slime" and wolf evolutions get "direwolf". Any other evolution leaves the return value unset,
 * and the original method runs.
 */
package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.client.renderer.model.SpiderModelConfig;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.tensura.evolution.slime.SlimeEvolution;
import com.aldeto.mod.tensura.evolution.wolf.WolfEvolution;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Миксин для корректных префиксов у 3D моделей.
 */
@Mixin(value = SpiderModelConfig.class, remap = false)
public abstract class MixinSpiderModelConfig {

    @Inject(method = "getPrefix", remap = false, at = @At("HEAD"), cancellable = true)
    private static void injectGetPrefix(Evolution evolution, CallbackInfoReturnable<String> cir) {
        // Если это наш SlimeEvolution, отдаем префикс "slime"
        if (evolution instanceof SlimeEvolution) {
            // Setting the return value on a cancellable callback stops the original method, though
            // this injector still goes on to the wolf check.
            cir.setReturnValue("slime");
        }

        if (evolution instanceof WolfEvolution) {
            cir.setReturnValue("direwolf");
        }
    }
}
