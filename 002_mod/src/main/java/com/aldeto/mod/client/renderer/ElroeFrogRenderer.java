/*
 * Renders the ElroeFrog entity with GeckoLib. Its size is taken from SizeHandler for the
 * ELROE_FROG evolution stage instead of a number written into this class. The nested
 * ElroeFrogModel supplies the fixed model, texture and animation paths. preRender lets the parent
 * prepare poseStack first. It then applies the evolution scale, unless the render is running
 * inside ThreadBindGeoLayer.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.frogs.ElroeFrog;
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

public class ElroeFrogRenderer extends GeoEntityRenderer<ElroeFrog> {

    public ElroeFrogRenderer(EntityRendererProvider.Context context) {
        super(context, new ElroeFrogModel());
        // Set once in the constructor; it does not follow the evolution scale.
        this.f_114477_ = 0.3F;
    }

    @Override
    public void preRender(PoseStack poseStack, ElroeFrog animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // Skip if inside ThreadBindGeoLayer
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            // Scans the full stack on every frame. Any class name containing ThreadBindGeoLayer
            // returns before scaling, so that layer sees the model unscaled.
            if (element.getClassName().contains("ThreadBindGeoLayer")) return;
        }

        // Apply evolution-based scale
        float scale = SizeHandler.getScaleForEvolution(FrogEvolution.ELROE_FROG);
        // The scale depends only on the ELROE_FROG constant and never on this entity's own state,
        // so every ElroeFrog is drawn the same size. It is applied equally on all axes.
        poseStack.m_85841_(scale, scale, scale);
    }

    /**
     * Unlike some sibling renderers, the texture lives only in this model, and the renderer does
     * not override m_5478_.
     */
    public static class ElroeFrogModel extends GeoModel<ElroeFrog> {
        private static final ResourceLocation MODEL = new ResourceLocation("aldeto", "geo/elroe_frog.geo.json");
        private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/entity/elroe_frog.png");
        private static final ResourceLocation ANIMATION = new ResourceLocation("aldeto", "animations/elroe_frog.animation.json");

        @Override
        public ResourceLocation getModelResource(ElroeFrog animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(ElroeFrog animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(ElroeFrog animatable) {
            return ANIMATION;
        }
    }
}
