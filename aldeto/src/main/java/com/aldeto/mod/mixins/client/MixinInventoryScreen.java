/*
 * Brackets the static InventoryScreen.renderEntityInInventoryFollowsMouse call. It switches
 * SpiderGeoHelper into inventory mode at the start and back out at the return, so anything that
 * checks that mode during the call sees true.
 */
package com.aldeto.mod.mixins.client;

import com.aldeto.mod.client.renderer.SpiderGeoHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryScreen.class)
public class MixinInventoryScreen {

    /**
     * Static, as the target method is static.
     */
    @Inject(method = "renderEntityInInventoryFollowsMouse", at = @At("HEAD"))
    private static void aldeto$onRenderEntityInInventoryHead(GuiGraphics guiGraphics, int xPosition, int yPosition, int scale, float xOffset, float yOffset, LivingEntity entity, CallbackInfo ci) {
        SpiderGeoHelper.setInventoryMode(true);
    }

    @Inject(method = "renderEntityInInventoryFollowsMouse", at = @At("RETURN"))
    private static void aldeto$onRenderEntityInInventoryReturn(GuiGraphics guiGraphics, int xPosition, int yPosition, int scale, float xOffset, float yOffset, LivingEntity entity, CallbackInfo ci) {
        // Reset at return so rendering outside the inventory preview does not keep inventory mode.
        SpiderGeoHelper.setInventoryMode(false);
    }
}
