/*
 * Cancels the vanilla held-item layer for players whose spider data is initialised, marks a
 * non-human race and has race-model rendering on. The layer still draws when the evolution id
 * contains "oni" or when the call comes from inside SpiderGeoHelper. The check runs at the head of
 * render. Any exception is logged and the render goes ahead uncancelled.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class MixinItemInHandLayer {

    /**
     * 非人类种族渲染种族模型时, 隐藏原版的手持物品渲染
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void onRender(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                          LivingEntity livingEntity, float limbSwing, float limbSwingAmount,
                          float partialTicks, float ageInTicks, float netHeadYaw, float headPitch,
                          CallbackInfo ci) {

        if (livingEntity instanceof AbstractClientPlayer player) {
            try {
                PlayerSpiderData data = SpiderCapability.get(player);

                if (data != null && data.isInitialized() && !data.isHumanRace()) {
                    // With the race model off, the vanilla layer draws held items as usual.
                    if (!data.isRenderRaceModel()) return;

                    // 防止拦截 SpiderGeoHelper 内部的手持物品单独渲染
                    for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                        // The full stack is captured on every qualifying render; any frame from a
                        // class whose name contains SpiderGeoHelper lets the vanilla draw run.
                        if (element.getClassName().contains("SpiderGeoHelper")) return;
                    }

                    // 特殊处理：鬼族显示手持物品
                    Evolution evolution = data.getCurrentEvolution();
                    // Case-insensitive substring test, so any evolution id containing those three
                    // letters in any case counts.
                    boolean isOni = evolution != null && evolution.getId().toLowerCase().contains("oni");

                    if (!isOni) {
                        ci.cancel(); // 普通蜘蛛族：隐藏原版物品
                    }
                }
            } catch (Throwable t) {
                // Catching Throwable keeps a failure here from aborting the frame; since cancel is
                // the last step, an exception always leaves the render uncancelled.
                AldeToMod.LOGGER.error("[MixinItemInHandLayer] hideVanillaModel CRASHED", t);
            }
        }
    }
}
