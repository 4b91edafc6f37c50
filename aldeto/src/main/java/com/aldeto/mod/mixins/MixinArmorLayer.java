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

/**
 * Hides vanilla armor on players drawn with a race model, and hides leg and foot armor inside the
 * spider render pass.
 */
@Mixin(HumanoidArmorLayer.class)
public class MixinArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> {

    // Hijack 1: Main Render Loop Prevention
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V",
            at = @At("HEAD"), cancellable = true)
    private void aldeto$cancelArmorRender(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T livingEntity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (livingEntity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            // Missing or uninitialized data, and the human and vampire races, keep vanilla armor.
            if (data != null && data.isInitialized() && !data.isHumanRace() && !data.isVampireRace()) {
                if (!data.isRenderRaceModel()) {
                    // If race model is disabled, we allow vanilla behavior
                    return;
                }

                // During our own spider render pass, leave the armor layer alone.
                if (SpiderGeoHelper.IS_RENDERING.get()) {
                    // The spider pass is not cancelled here. setPartVisibility below decides which
                    // armor appears in it.
                    return;
                }

                // Oni and corn carapace princess forms keep vanilla armor rendering;
                // all other race models get vanilla armor cancelled.
                Evolution e = data.getCurrentEvolution();
                // This is a substring match on the lowercased id, so any evolution id containing
                // "oni" anywhere counts.
                boolean isOni = e != null && e.getId().toLowerCase().contains("oni");
                boolean isSnailFinal = e != null && e.getId().toLowerCase().contains("corn_carapace_princess");

                if (isOni || isSnailFinal) {
                    return;
                }

                // Cancels the whole armor layer for this player, every slot at once.
                ci.cancel();
            }
        }
    }

    // Hijack 2: Part Visibility Trap
    @Inject(method = "setPartVisibility", at = @At("HEAD"), cancellable = true, remap = true)
    private void aldeto$setSpiderArmorVisibility(A bipedModel, EquipmentSlot slot, CallbackInfo ci) {
        // While rendering via SpiderGeoHelper, leg and boot armor is hidden unless the Oni form is being rendered.
        if (SpiderGeoHelper.IS_RENDERING.get()) {
            boolean isOni = SpiderGeoHelper.isRenderingOni();
            if (!isOni && (slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET)) {
                // Calls m_8009_(false) on the armor model and skips vanilla visibility for that
                // slot. Other slots, and the Oni form, keep vanilla behavior.
                bipedModel.m_8009_(false);
                ci.cancel();
            }
        }
    }
}
