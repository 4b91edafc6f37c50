/*
 * Renders the snake tail entity with GeckoLib, mirroring the body-segment renderer but with the
 * tail's own geo and texture files. Each frame the parent sets up the pose, and preRender
 * multiplies it by 4 on every axis unless a ThreadBindGeoLayer frame is on the call stack.
 * applyRotations then tilts the model about the X axis by the negated pitch, after the parent's
 * rotations.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.snakes.SnakeTailEntity;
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
 * 蛇尾巴部分的渲染器
 */
public class SnakeTailRenderer extends GeoEntityRenderer<SnakeTailEntity> {
    /**
     * One location serves both m_5478_ on the renderer and getTextureResource on the nested model,
     * so the two cannot disagree.
     */
    private static final ResourceLocation TEXTURE =
        new ResourceLocation("aldeto", "textures/entity/elroe_baladorado_tail.png");

    public SnakeTailRenderer(EntityRendererProvider.Context context) {
        super(context, new SnakeTailModel());
        this.f_114477_ = 0.0F; // 无阴影
    }

    @Override
    public void preRender(PoseStack poseStack, SnakeTailEntity animatable, BakedGeoModel model,
                              MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                              float partialTick, int packedLight, int packedOverlay,
                              float red, float green, float blue, float alpha) {

        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
            partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // 检测是否在层中渲染
        boolean isInLayerRender = false;
        // A match anywhere in the stack, not just in the direct caller, marks the call as a layer
        // render.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack) {
            if (element.getClassName().contains("ThreadBindGeoLayer")) {
                isInLayerRender = true;
                break;
            }
        }

        if (!isInLayerRender) {
            // 整体放大四倍
            poseStack.m_85841_(4.0F, 4.0F, 4.0F);
        }
    }

    @Override
    protected void applyRotations(SnakeTailEntity animatable, PoseStack poseStack,
                                 float ageInTicks, float rotationYaw, float partialTick) {
        // 首先调用父类方法
        super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick);

        // 然后为实体添加绕X轴的俯仰旋转
        float pitch = Mth.m_14179_(partialTick, animatable.f_19860_, animatable.m_146909_());

        // 应用负方向的俯仰旋转
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    @Override
    public ResourceLocation m_5478_(SnakeTailEntity entity) {
        return TEXTURE;
    }

    /**
     * Casts without checking, so it must only be called with a SnakeTailEntity; any other
     * GeoAnimatable would fail with a ClassCastException.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((SnakeTailEntity) animatable);
    }

    /**
     * 蛇尾巴部分的模型类
     */
    public static class SnakeTailModel extends GeoModel<SnakeTailEntity> {
        private static final ResourceLocation MODEL =
            new ResourceLocation("aldeto", "geo/elroe_baladorado_tail.geo.json");
        /**
         * This is the same animation file as the body segment model, so both parts draw their
         * animations from one set.
         */
        private static final ResourceLocation ANIMATION =
            new ResourceLocation("aldeto", "animations/elroe_baladorado.animation.json");

        @Override
        public ResourceLocation getModelResource(SnakeTailEntity animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(SnakeTailEntity animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(SnakeTailEntity animatable) {
            return ANIMATION;
        }
    }
}
