/*
 * Renders the ElroeGunerush entity through GeckoLib, using a nested GeoModel that returns fixed
 * model, texture and animation locations in the aldeto namespace. Before each render, preRender
 * first lets the base renderer do its preparation. It then multiplies two per-evolution factors,
 * one from SizeHandler and one from GenericAldetoMob, and applies the product to the pose stack.
 * That scaling is skipped whenever the call stack contains a ThreadBindGeoLayer frame.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.firedragon.ElroeGunerush;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ElroeGunerushRenderer extends GeoEntityRenderer<ElroeGunerush> {

    public static final float RENDER_SCALE = 1.0f;

    public ElroeGunerushRenderer(EntityRendererProvider.Context context) {
        super(context, new ElroeGunerushModel());
        this.f_114477_ = 0.2f;
    }

    @Override
    public void preRender(PoseStack poseStack, ElroeGunerush animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        // Runs first, so the base renderer's preparation still happens even when the scaling below
        // is skipped.
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // Check if we're being rendered through ThreadBindGeoLayer by looking at the call stack
        boolean isThreadBindLayer = false;
        // Walks every frame of the current thread's stack on each call, including re-renders. The
        // substring match means that any class whose name contains ThreadBindGeoLayer counts.
        for (var element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().contains("ThreadBindGeoLayer")) {
                isThreadBindLayer = true;
                break;
            }
        }

        // Skip scaling if this is being rendered through ThreadBindGeoLayer
        if (isThreadBindLayer) {
            return;
        }

        // Get SizeHandler scale based on evolution
        Evolution evo = GenericAldetoMob.getEvolution(animatable);
        // Both factors are looked up from the same Evolution value, so one evolution change can
        // move both of them.
        float sizeHandlerScale = SizeHandler.getScaleForEvolution(evo);
        float rendererScale = GenericAldetoMob.getScaleForEvolution(evo);

        // Apply combined scale
        float finalScale = sizeHandlerScale * rendererScale;

        // An exact product of 1.0, for example 2.0 times 0.5, skips the call and leaves poseStack
        // as it is. Any other value, including 0, is passed to m_85841_ on all three axes.
        if (finalScale != 1.0f) {
            poseStack.m_85841_(finalScale, finalScale, finalScale);
        }
    }

    /**
     * Each getter ignores the entity it is given and returns a constant, so every ElroeGunerush
     * shares one model, texture and animation.
     */
    public static class ElroeGunerushModel extends GeoModel<ElroeGunerush> {
        private static final ResourceLocation MODEL =
                new ResourceLocation("aldeto", "geo/elroe_gunerush.geo.json");
        private static final ResourceLocation TEXTURE =
                new ResourceLocation("aldeto", "textures/entity/elroe_gunerush.png");
        private static final ResourceLocation ANIMATION =
                new ResourceLocation("aldeto", "animations/elroe_gunerush.animation.json");

        @Override
        public ResourceLocation getModelResource(ElroeGunerush animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(ElroeGunerush animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(ElroeGunerush animatable) {
            return ANIMATION;
        }
    }
}
