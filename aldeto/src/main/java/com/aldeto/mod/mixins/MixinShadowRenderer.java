/*
 * Scales or hides the shadow of living entities that ShadowMagicSkill affects while their entry
 * has ticks left, by editing the renderer's f_114477_ at the start of render. The shadow is drawn
 * after render returns, so the value cannot be restored at the end. Instead each render call first
 * restores the value saved by the previous modified call. The two @Unique fields carry that saved
 * radius and flag between calls on one renderer instance, which can render many entities.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.skill.impl.magic.ShadowMagicSkill;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class MixinShadowRenderer<T extends LivingEntity> extends EntityRenderer<T> {

    // 缓存原始阴影半径，用于在下一次渲染开始前恢复
    @Unique
    private float aldeto$originalShadowRadius;

    protected MixinShadowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    // 用于标记这次渲染是否修改过阴影，确保只有修改过才恢复
    @Unique
    private boolean aldeto$wasModified = false;

    /**
     * 在渲染开始前修改阴影半径
     */
    @Inject(
            method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD")
    )
    private void aldeto$modifyShadow(LivingEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        // The restore must come before any early return, so even a null entity undoes the previous
        // call's change.
        aldeto$restoreShadow(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight, ci);
        if (entity == null) return;

        // Looks the entity up by its m_20148_ key in the shared AFFECTED_ENTITIES map.
        ShadowMagicSkill.AffectedEntity data = ShadowMagicSkill.AFFECTED_ENTITIES.get(entity.m_20148_());

        if (data != null && data.remainingTicks > 0) {
            // 记录原始值
            aldeto$originalShadowRadius = this.f_114477_;
            aldeto$wasModified = true;

            // 阴影应用逻辑
            if (data.mode == 1) { // Scale (Size Modification)
                // For example, a radius of 0.5 with scaleFactor 2.0 draws 1.0 for this entity.
                // Modes other than 1 and 3 still save and flag, but leave the radius as it was.
                this.f_114477_ *= data.scaleFactor;
            }
            else if (data.mode == 3) { // Sink：隐藏阴影
                this.f_114477_ = 0.0f;
            }
        } else {
            aldeto$wasModified = false;
        }
    }

    /**
     * 在下一次渲染开始前恢复阴影半径（仅当上一次渲染修改过时），因为阴影在 render 返回后才绘制。
     * 这可以防止阴影影响渲染引擎中的后续实体。
     */
    private void aldeto$restoreShadow(LivingEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        // Takes render's arguments only to match its signature; none of them are read.
        if (aldeto$wasModified) {
            this.f_114477_ = aldeto$originalShadowRadius;
            aldeto$wasModified = false; // 重置标志位
        }
    }

}
