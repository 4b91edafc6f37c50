/*
 * Cancels LevelRenderer.renderChunkLayer at its head for three specific RenderType values whenever
 * ClairvoyanceXrayHandler reports X-ray active. Every other layer, and every frame with X-ray off,
 * runs unchanged.
 */
package com.aldeto.mod.mixins.client;

import com.aldeto.mod.client.ClairvoyanceXrayHandler;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the solid and cutout chunk layers while Clairvoyance X-ray is active.
 */
@Mixin(LevelRenderer.class)
public abstract class MixinLevelRenderer {

    @Inject(method = "renderChunkLayer", at = @At("HEAD"), cancellable = true)
    private void aldeto$skipBlocksForXray(RenderType type, PoseStack pStack,
                                             double camX, double camY, double camZ,
                                             Matrix4f matrix, CallbackInfo ci) {
        if (ClairvoyanceXrayHandler.isXrayActive()) {
            // Compared by identity, so this relies on each factory returning the same shared
            // instance on every call.
            if (type == RenderType.m_110451_() ||
                type == RenderType.m_110463_() ||
                type == RenderType.m_110457_()) {
                // Cancelling at HEAD skips the entire layer draw for this frame.
                ci.cancel();
            }
        }
    }
}
