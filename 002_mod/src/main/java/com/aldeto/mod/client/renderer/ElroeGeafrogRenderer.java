/*
 * Renders the ElroeGeafrog entity with GeckoLib, sized by SizeHandler for the
 * FrogEvolution.ELROE_GEAFROG stage. This is the same stage-scale lookup ElroeFrogRenderer uses,
 * but with a different stage constant. ElroeGeafrogModel, created in the constructor, returns
 * fixed model, texture and animation locations. preRender calls the parent first and then scales
 * the pose. It returns before scaling when it is reached from within ThreadBindGeoLayer.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.frogs.ElroeGeafrog;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ElroeGeafrogRenderer extends GeoEntityRenderer<ElroeGeafrog> {

    public ElroeGeafrogRenderer(EntityRendererProvider.Context context) {
        super(context, new ElroeGeafrogModel());
        // A fixed radius; it is not tied to the evolution scale.
        this.f_114477_ = 0.3F;
    }

    @Override
    public void preRender(PoseStack poseStack, ElroeGeafrog animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // Skip if inside ThreadBindGeoLayer
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            // Walks the whole thread stack on each frame. A class name that contains
            // ThreadBindGeoLayer anywhere stops the method early, so nested or similarly named
            // classes also skip scaling.
            if (element.getClassName().contains("ThreadBindGeoLayer")) return;
        }

        // Apply evolution-based scale
        float scale = SizeHandler.getScaleForEvolution(FrogEvolution.ELROE_GEAFROG);
        // The scale depends only on ELROE_GEAFROG, so swapping the constant for another
        // FrogEvolution value resizes every ElroeGeafrog at once. The factor is uniform on all
        // axes.
        poseStack.m_85841_(scale, scale, scale);
    }

    /**
     * Every getter ignores the animatable it is given, so all instances share one model, texture
     * and animation.
     */
    public static class ElroeGeafrogModel extends GeoModel<ElroeGeafrog> {
        private static final ResourceLocation MODEL = new ResourceLocation("aldeto", "geo/elroe_geafrog.geo.json");
        private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/entity/elroe_geafrog.png");
        private static final ResourceLocation ANIMATION = new ResourceLocation("aldeto", "animations/elroe_geafrog.animation.json");

        @Override
        public ResourceLocation getModelResource(ElroeGeafrog animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(ElroeGeafrog animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(ElroeGeafrog animatable) {
            return ANIMATION;
        }
    }
}
