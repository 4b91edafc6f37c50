package com.aldeto.mod.mixins;

import com.aldeto.mod.client.renderer.SpiderGeoHelper;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prevents the player-name nametag from rendering above the player's head when
 * the player torso is being drawn (SpiderGeoHelper.isRenderingPlayerTorso()).
 *
 * Mixin into the abstract base class so the injection is inherited by all concrete
 * subclasses (PlayerRenderer, HumanoidMobRenderer, etc.).
 */
@Mixin(LivingEntityRenderer.class)
public abstract class MixinLivingEntityRendererNameTag {

    /**
     * The wildcard matches any shouldShowName overload. Returning false skips the vanilla check,
     * but only for players and only while the torso is being drawn.
     */
    @Inject(method = "shouldShowName*", at = @At("HEAD"), cancellable = true)
    private void aldeto$skipNameTagWhenRenderingTorso(LivingEntity entity,
            CallbackInfoReturnable<Boolean> cir) {
        if (SpiderGeoHelper.isRenderingPlayerTorso() && entity instanceof Player) {
            cir.setReturnValue(false);
        }
    }
}
