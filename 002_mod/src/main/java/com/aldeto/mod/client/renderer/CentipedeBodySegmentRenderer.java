/*
 * Draws a centipede body segment with GeckoLib, scaled up 1.6 times and pitched about the X axis
 * to follow the entity's own pitch. The nested model supplies fixed geometry and animation files.
 * The model's and the renderer's texture lookups both return the one TEXTURE field, so changing
 * that field updates both paths.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.centipedes.CentipedeBodySegmentEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class CentipedeBodySegmentRenderer extends GeoEntityRenderer<CentipedeBodySegmentEntity> {

    /**
     * Read by m_5478_, getTextureLocation and the nested model's getTextureResource.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("aldeto", "textures/entity/elroe_ferect.png");

    public CentipedeBodySegmentRenderer(EntityRendererProvider.Context context) {
        super(context, new CentipedeBodySegmentModel());
        // Zero shadow size, so segments cast no shadow.
        this.f_114477_ = 0;
    }
    /**
     * Applies the 1.6 scale after the parent's pre-render, so it stacks on whatever the parent set
     * up. The scan walks the current thread's whole stack on every call. If any frame's class name
     * contains ThreadBindGeoLayer, the scale is skipped, so a layer drawing this model again is
     * not scaled a second time.
     */
    @Override
    public void preRender(PoseStack poseStack, CentipedeBodySegmentEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        //是否由GeoLayerRenderer调用,以排除额外添加的层对整体缩放的影响
        boolean isFromLayer = false;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().contains("ThreadBindGeoLayer")) {
                isFromLayer = true;
                break;
            }
        }
        if (isFromLayer) {
            return;
        }
        poseStack.m_85841_(1.6f, 1.6f, 1.6f);
    }

    /**
     * Pitch is blended between the previous tick's pitch and the current one by partialTick. For
     * example, 10 and 20 at partialTick 0.25 give 12.5, so the pose is turned by -12.5 degrees
     * about X after the parent's yaw rotation.
     */
    @Override
    protected void applyRotations(CentipedeBodySegmentEntity animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        // 先应用默认旋转
        super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick);
        // 获取当前俯仰角（仅后段需要处理pitch）
        float pitch = Mth.m_14179_(partialTick, animatable.f_19860_, animatable.m_146909_());
        // 绕X轴旋转实现前后俯仰
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    @Override
    public ResourceLocation m_5478_(CentipedeBodySegmentEntity entity) {
        return TEXTURE;
    }

    /**
     * Casts straight to the segment type, so any other animatable throws ClassCastException.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((CentipedeBodySegmentEntity)animatable);
    }
    public static class CentipedeBodySegmentModel extends GeoModel<CentipedeBodySegmentEntity> {

        private static final ResourceLocation MODEL =
                new ResourceLocation("aldeto", "geo/elroe_ferect_body.geo.json");

        private static final ResourceLocation ANIMATION =
                new ResourceLocation("aldeto", "animations/elroe_ferect_body.animation.json");

        @Override
        public ResourceLocation getModelResource(CentipedeBodySegmentEntity animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(CentipedeBodySegmentEntity animatable) {
            return CentipedeBodySegmentRenderer.TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(CentipedeBodySegmentEntity animatable) {
            return ANIMATION;
        }
    }
}
