/*
 * Rescales every sound's volume on the client after SoundEngine.calculateVolume returns. The
 * auditory-enhancement and silence multipliers are applied while their handlers report active.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.client.AuditoryEnhancementHandler;
import com.aldeto.mod.client.SilenceHandler;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundEngine.class)
public class MixinSoundEngine {

    @Inject(
            method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F",
            at = @At("RETURN"),
            cancellable = true
    )
    private void aldeto$modifyVolume(SoundInstance sound, CallbackInfoReturnable<Float> cir) {
        // Starts from vanilla's computed result, and the product is not clamped afterward. For
        // example, 0.8 × 1.5 × 0.5 gives 0.6.
        float volume = cir.getReturnValue();

        // 1. 听觉强化：调整所有声音的音量
        if (AuditoryEnhancementHandler.isActive()) {
            float multiplier = AuditoryEnhancementHandler.getVolumeMultiplier();
            volume *= multiplier;
        }

        // 2. 静寂领域：在前面结果的基础上再乘以倍率
        if (SilenceHandler.isActive()) {
            float multiplier = SilenceHandler.getVolumeMultiplier();
            volume *= multiplier;
        }

        cir.setReturnValue(volume);
    }
}
