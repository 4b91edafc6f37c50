/*
 * Stops the humanoid armor layer from drawing for initialized non-human-race players who have
 * race-model rendering on, unless the stack shows a SpiderGeoHelper frame or the current evolution
 * id contains "oni". When SpiderGeoHelper is on the stack and its static oni flag is false,
 * setPartVisibility hides leg and foot armor. The two hooks run independently: each walks the
 * current thread's stack itself, and the visibility hook does not look at the entity.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.client.renderer.SpiderGeoHelper;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidArmorLayer.class)
public class MixinArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> {

    /**
     * 阻止 HumanoidArmorLayer 在普通原版渲染管线中渲染护甲（鬼人除外）。
     * 但我们需要允许它在 SpiderGeoHelper 的动画渲染中工作。
     */
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V", at = @At("HEAD"), cancellable = true)
    private void aldeto$cancelArmorRender(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T livingEntity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (livingEntity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && data.isInitialized() && !data.isHumanRace()) {
                // With race-model rendering off, the method returns without cancelling, so the
                // vanilla armor drawing goes ahead unchanged.
                if (!data.isRenderRaceModel()) return;

                // 检查调用栈，如果是从 SpiderGeoHelper 调用的则允许
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                boolean isCalledFromGeoHelper = false;
                // The match is a substring test on class names, so nested or lambda classes such
                // as SpiderGeoHelper$1 also count.
                for (StackTraceElement element : stackTrace) {
                    if (element.getClassName().contains("SpiderGeoHelper")) {
                        isCalledFromGeoHelper = true;
                        break;
                    }
                }

                if (!isCalledFromGeoHelper) {
                    Evolution evolution = data.getCurrentEvolution();
                    // The id is lowercased first, so "Oni" or "SpiderONI" both match; a null
                    // evolution counts as not oni, so the render is cancelled.
                    boolean isOni = evolution != null && evolution.getId().toLowerCase().contains("oni");
                    if (!isOni) ci.cancel();
                }
            }
        }
    }

    /**
     * 在 SpiderGeoHelper 渲染上下文中且不是鬼人时，隐藏腿部和脚部护甲。
     */
    @Inject(method = "setPartVisibility", at = @At("HEAD"), cancellable = true, remap = true)
    private void aldeto$setSpiderArmorVisibility(A bipedModel, EquipmentSlot slot, CallbackInfo ci) {
        // There is no player or capability check here, so any armor render reached through
        // SpiderGeoHelper is affected.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        boolean isEvolvedSpider = false;
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().contains("SpiderGeoHelper")) {
                isEvolvedSpider = true;
                break;
            }
        }

        if (isEvolvedSpider) {
            boolean isOni = SpiderGeoHelper.isRenderingOni();
            if (!isOni) {
                // Only these two slots are cancelled, which skips the original method body; the
                // model call just above is then the only change made for them.
                if (slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET) {
                    bipedModel.m_8009_(false);
                    ci.cancel();
                }
            }
        }
    }
}
