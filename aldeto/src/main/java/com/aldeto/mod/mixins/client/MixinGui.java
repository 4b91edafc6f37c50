/*
 * Hooks the start of Gui.render with an empty handler, so HUD rendering runs unchanged.
 */
package com.aldeto.mod.mixins.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Gui.class, priority = 999)
public class MixinGui {

    /**
     * remap = false makes Mixin look up the target by the literal name render.
     */
    @Inject(method = "render", at = @At("HEAD"), remap = false)
    private void onRenderHead(GuiGraphics guiGraphics, float partialTick, CallbackInfo ci) {
    }
}
