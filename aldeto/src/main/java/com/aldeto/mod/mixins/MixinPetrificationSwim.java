package com.aldeto.mod.mixins;

import com.aldeto.mod.core.logic.PetrificationFieldHandler;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public class MixinPetrificationSwim {

    /**
     * Rende più difficile il nuoto (affonda più rapidamente).
     * Quando è in acqua o lava, la velocità verticale viene modificata
     * in proporzione al livello di campo petrificante.
     */
    @Inject(method = "travel", at = @At("RETURN"))
    private void aldeto$petrificationSink(net.minecraft.world.phys.Vec3 travelVector, CallbackInfo ci) {
        // This runs at RETURN, so it scales the velocity travel has just produced, and only while
        // in water or lava.
        LivingEntity self = (LivingEntity) (Object) this;
        float field = PetrificationFieldHandler.getField(self);
        if (field <= 0) return;

        float maxField = PetrificationFieldHandler.getMaxField(self);
        float ratio = Math.min(field / maxField, 1.0f); // 0 a 1

        // Se l'entità si trova in acqua o lava, riduci velocità verticale positiva e aumenta quella negativa
        if (self.m_20069_() || self.m_20077_()) {
            double dx = self.m_20184_().f_82479_;
            double dy = self.m_20184_().f_82480_;
            double dz = self.m_20184_().f_82481_;

            // Example: at a ratio of 0.5, upward speed is multiplied by 0.6 and downward speed by
            // 1 + 0.5/14. The downward factor applies each tick on top of water's own 0.8 drag, so it
            // stays under 1.25: at a ratio of 1, a steady sink settles 50% faster
            // (15/14 × 0.2 / (1 - 0.8 × 15/14) = 1.5) instead of growing every tick. A vertical
            // speed of exactly 0 is left unchanged.
            if (dy > 0) {
                // Riduci spinta verso l'alto proporzionalmente
                dy *= (1.0 - ratio * 0.8); // 80% max riduzione quando ratio=1
            } else if (dy < 0) {
                // Aumenta spinta verso il basso (affondare più rapidamente)
                dy *= (1.0 + ratio / 14.0); // +50% velocità discendente a regime
            }

            // Horizontal components are written back untouched.
            self.m_20334_(dx, dy, dz);
        }
    }
}
