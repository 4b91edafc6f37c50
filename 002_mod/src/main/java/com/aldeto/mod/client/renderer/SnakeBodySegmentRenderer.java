/*
 * Draws a snake body segment entity with GeoEntityRenderer, enlarging it to four times its geo
 * size and tilting it to follow the entity's pitch. preRender applies the fixed 4x factor unless
 * the call stack shows a ThreadBindGeoLayer frame. applyRotations adds an X-axis rotation after
 * the parent's rotations. The outer renderer and the nested model both hand out the same static
 * TEXTURE, so the body texture is set in one place.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.snakes.SnakeBodySegmentEntity;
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

/**
 * 蛇身体部分的渲染器
 */
public class SnakeBodySegmentRenderer extends GeoEntityRenderer<SnakeBodySegmentEntity> {
    private static final ResourceLocation TEXTURE =
        new ResourceLocation("aldeto", "textures/entity/elroe_baladorado_body.png");

    public SnakeBodySegmentRenderer(EntityRendererProvider.Context context) {
        super(context, new SnakeBodySegmentModel());
        this.f_114477_ = 0.0F; // 无阴影
    }

    @Override
    public void preRender(PoseStack poseStack, SnakeBodySegmentEntity animatable, BakedGeoModel model,
                              MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                              float partialTick, int packedLight, int packedOverlay,
                              float red, float green, float blue, float alpha) {

        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
            partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // 检测是否在层中渲染
        boolean isInLayerRender = false;
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack) {
            if (element.getClassName().contains("ThreadBindGeoLayer")) {
                isInLayerRender = true;
                break;
            }
        }

        // The factor is a constant 4.0F rather than a SizeHandler lookup, so segments do not vary
        // with any evolution stage. As in the spider renderers, it is skipped inside a layer
        // render.
        if (!isInLayerRender) {
            // 整体放大四倍
            poseStack.m_85841_(4.0F, 4.0F, 4.0F);
        }
    }

    @Override
    protected void applyRotations(SnakeBodySegmentEntity animatable, PoseStack poseStack,
                                 float ageInTicks, float rotationYaw, float partialTick) {
        // 首先调用父类方法
        super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick);

        // 然后为实体添加绕X轴的俯仰旋转
        float pitch = Mth.m_14179_(partialTick, animatable.f_19860_, animatable.m_146909_());

        // 应用负方向的俯仰旋转
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    /**
     * Returns the same TEXTURE for every segment. getTextureLocation below routes a
     * GeoAnimatable-typed request here by an unchecked cast, so it holds only when the animatable
     * is a SnakeBodySegmentEntity.
     */
    @Override
    public ResourceLocation m_5478_(SnakeBodySegmentEntity entity) {
        return TEXTURE;
    }

    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((SnakeBodySegmentEntity) animatable);
    }

    /**
     * 蛇身体部分的模型类
     */
    public static class SnakeBodySegmentModel extends GeoModel<SnakeBodySegmentEntity> {
        /**
         * Body segments use their own geo file, but they share the elroe_baladorado animation file
         * with the tail model.
         */
        private static final ResourceLocation MODEL =
            new ResourceLocation("aldeto", "geo/elroe_baladorado_body.geo.json");
        private static final ResourceLocation ANIMATION =
            new ResourceLocation("aldeto", "animations/elroe_baladorado.animation.json");

        @Override
        public ResourceLocation getModelResource(SnakeBodySegmentEntity animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(SnakeBodySegmentEntity animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(SnakeBodySegmentEntity animatable) {
            return ANIMATION;
        }
    }
}
