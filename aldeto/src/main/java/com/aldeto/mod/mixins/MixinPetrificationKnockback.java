package com.aldeto.mod.mixins;

import com.aldeto.mod.core.logic.PetrificationFieldHandler;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public class MixinPetrificationKnockback {

    // Flag per thread per evitare ricorsione infinita
    private static final ThreadLocal<Boolean> APPLYING_REDUCED_KNOCKBACK = ThreadLocal.withInitial(() -> false);

    @Inject(method = "knockback", at = @At("HEAD"), cancellable = true)
    private void aldeto$petrificationKnockback(double strength, double x, double z, CallbackInfo ci) {
        // Se stiamo già applicando knockback ridotto, permetti l'operazione
        if (APPLYING_REDUCED_KNOCKBACK.get()) {
            // The reduced call made below re-enters this method and must pass through, or it would
            // be reduced again or cancelled.
            return;
        }

        LivingEntity self = (LivingEntity) (Object) this;
        float field = PetrificationFieldHandler.getField(self);
        if (field <= 0) return;

        float maxField = PetrificationFieldHandler.getMaxField(self);
        // The ratio is capped at 1. With a positive field and a maxField of 0, the division gives
        // infinity and the cap turns it into 1, so knockback is cancelled.
        float ratio = Math.min(field / maxField, 1.0f);

        // A partire dal 30% di campo, nessun knockback
        if (ratio >= 0.3f) {
            ci.cancel();
            return;
        }

        // Riduci il knockback linearmente: al 0% ratio -> 100% knockback, al 29% -> ~71%
        double reduction = 1.0 - ratio; // da 1.0 a ~0.7

        // Cancella il calcolo originale e applica versione ridotta
        ci.cancel();

        // Example: a ratio of 0.2 applies strength * 0.8. The flag is removed in finally so an
        // exception cannot leave later knockback on this thread bypassing the field check.
        APPLYING_REDUCED_KNOCKBACK.set(true);
        try {
            self.m_147240_(strength * reduction, x, z);
        } finally {
            APPLYING_REDUCED_KNOCKBACK.remove();
        }
    }
}
