/*
 * Supplies entity dimensions for slime and wolf evolutions by intercepting
 * BoundBoxRegistry.getAABBForEvolution before its body runs.
 */
package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.tensura.evolution.slime.SlimeEvolution;
import com.aldeto.mod.tensura.evolution.wolf.WolfEvolution;

import net.minecraft.world.entity.EntityDimensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BoundBoxRegistry.class)
public abstract class MixinBoundBoxRegistry {

    /**
     * This is a cancellable HEAD injection. Setting a return value skips the original method,
     * while any other evolution leaves cir untouched and falls through to the original.
     */
    @Inject(method = "getAABBForEvolution", remap = false, at = @At("HEAD"), cancellable = true)
    private static void injectGetAABBForEvolution(Evolution evolution,
                                                  CallbackInfoReturnable<EntityDimensions> cir) {
        // Each slime form gets its own size pair, and the pairs grow from SLIME up to LORD_SLIME.
        if (evolution instanceof SlimeEvolution slimeEvolution) {
            switch (slimeEvolution) {
                case SLIME         -> cir.setReturnValue(EntityDimensions.m_20395_(0.6f, 0.45f));
                case MASSIVE_SLIME -> cir.setReturnValue(EntityDimensions.m_20395_(1.0f, 0.75f));
                case DEVIL_SLIME   -> cir.setReturnValue(EntityDimensions.m_20395_(1.5f, 1.4f));
                case LORD_SLIME    -> cir.setReturnValue(EntityDimensions.m_20395_(2.0f, 1.7f));
            }
        }

        if (evolution instanceof WolfEvolution wolfEvolution) {
            // All wolf forms share one size pair, whichever constant is passed.
            cir.setReturnValue(EntityDimensions.m_20395_(1.0f, 1.5f));
        }
    }
}
