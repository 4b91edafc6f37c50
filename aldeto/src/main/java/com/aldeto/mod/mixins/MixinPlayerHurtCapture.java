package com.aldeto.mod.mixins;

import com.aldeto.mod.core.util.DamageAmountHolder;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin per catturare il danno in ingresso ricevuto da un player.
 * 
 * Intercetta il metodo hurt() per memorizzare l'amount ricevuto
 * su uno stack, così altro codice può leggerlo durante l'elaborazione
 * del danno.
 */
@Mixin(value = ServerPlayer.class, priority = 500)
public class MixinPlayerHurtCapture {

    /**
     * Inserisce l'amount del danno sullo stack all'inizio di hurt().
     */
    @Inject(method = "hurt", at = @At("HEAD"))
    private void aldeto$pushDamageAmount(net.minecraft.world.damagesource.DamageSource source, 
                                           float amount,
                                           CallbackInfoReturnable<Boolean> cir) {
        // Usa lo stack di DamageAmountHolder per memorizzare l'amount
        DamageAmountHolder.CURRENT_AMOUNT.get().push(amount);
    }

    /**
     * Ripulisce lo stack.
     */
    @Inject(method = "hurt", at = @At("RETURN"))
    private void aldeto$popDamageAmount(net.minecraft.world.damagesource.DamageSource source, 
                                          float amount,
                                          CallbackInfoReturnable<Boolean> cir) {
        // Rimuovi l'amount dallo stack
        var stack = DamageAmountHolder.CURRENT_AMOUNT.get();
        // RETURN runs only on a normal return, so if hurt throws, the pushed amount stays on the
        // stack. The empty check keeps pop from throwing if the stack was cleared elsewhere.
        // Nested hurt calls push in turn, so the top of the stack is always the innermost amount.
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }
}
