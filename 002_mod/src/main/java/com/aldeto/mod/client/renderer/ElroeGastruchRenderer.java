/*
 * Renders the ElroeGastruch entity with GeckoLib. Its on-screen size comes from SizeHandler for
 * the BugEvolution.ELROE_GASTRUCH stage. The constructor gives the parent an ElroeGastruchModel,
 * whose getters return constant model, texture and animation paths. On each frame, preRender runs
 * the parent's setup and then multiplies the pose by the stage scale. The only exception is when
 * ThreadBindGeoLayer appears on the current call stack.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.bugs.ElroeGastruch;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ElroeGastruchRenderer extends GeoEntityRenderer<ElroeGastruch> {

    public ElroeGastruchRenderer(EntityRendererProvider.Context context) {
        super(context, new ElroeGastruchModel());
        // A fixed radius, unaffected by the evolution scale applied in preRender.
        this.f_114477_ = 0.2F;  // Shadow radius
    }

    @Override
    public void preRender(PoseStack poseStack, ElroeGastruch animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        // The parent runs first, so the evolution scale is added on top of whatever pose
        // super.preRender sets up.
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // Skip if inside ThreadBindGeoLayer
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            // Every stack frame is checked with a substring test. One match, such as a class named
            // ThreadBindGeoLayer or an inner class of it, skips the scaling step entirely.
            if (element.getClassName().contains("ThreadBindGeoLayer")) return;
        }

        // Apply evolution-based scale
        float scale = SizeHandler.getScaleForEvolution(BugEvolution.ELROE_GASTRUCH);
        // The factor is looked up by stage, not by instance, so all ElroeGastruch entities share
        // it. Using it on x, y and z keeps the model's proportions.
        poseStack.m_85841_(scale, scale, scale);
    }

    /**
     * Holds the texture path itself, so this renderer relies on GeckoLib reading it through
     * getTextureResource.
     */
    public static class ElroeGastruchModel extends GeoModel<ElroeGastruch> {
        private static final ResourceLocation MODEL = new ResourceLocation("aldeto", "geo/elroe_gastruch.geo.json");
        private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/entity/elroe_gastruch.png");
        private static final ResourceLocation ANIMATION = new ResourceLocation("aldeto", "animations/elroe_gastruch.animation.json");

        @Override
        public ResourceLocation getModelResource(ElroeGastruch animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(ElroeGastruch animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(ElroeGastruch animatable) {
            return ANIMATION;
        }
    }
}
