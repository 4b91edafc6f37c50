/*
 * Pushes the third-person camera farther back for players whose race model renders at a spider
 * evolution scale above 1, after Camera.setup has placed it. Only the view with both detached and
 * thirdPersonReverse true changes.
 */
package com.aldeto.mod.mixins.client;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.SpiderCapability;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public class MixinCamera {

    /**
     * Mixin binds this empty stub to the Camera method of the same name, so the call below runs
     * the real method.
     */
    @Shadow
    protected void m_90568_(double forward, double up, double right) {}

    @Inject(method = "setup", at = @At("RETURN"))
    private void aldeto$scaledThirdPersonDistance(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        if (thirdPersonReverse && detached) {
            if (entity instanceof Player player) {
                PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
                if (data != null && data.isInitialized() && data.isRenderRaceModel()) {
                    float scale = SizeHandler.getScaleForEvolution(data.getCurrentEvolution());
                    if (scale > 1.0F) {
                        // Adds 4 units per unit of scale above 1: scale 1.5 gives 2.0, passed as
                        // -2.0 in the first argument.
                        float extraDistance = (scale - 1.0F) * 4.0F;
                        m_90568_(-extraDistance, 0.0D, 0.0D);
                    }
                }
            }
        }
    }
}
