/*
 * Draws the ElroeFerect entity with GeckoLib from fixed aldeto resources. The nested
 * ElroeFerectHeadModel, passed to the parent in the constructor, gives the model and animation
 * paths. The renderer and the model both report TEXTURE as the texture. On each frame, preRender
 * lets the parent set up the pose and then scales the model by 1.6, except when a
 * ThreadBindGeoLayer frame is on the call stack.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.centipedes.ElroeFerect;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ElroeFerectRenderer extends GeoEntityRenderer<ElroeFerect> {

    /**
     * Both m_5478_ and ElroeFerectHeadModel.getTextureResource return this same instance.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/entity/elroe_ferect.png");

    public ElroeFerectRenderer(EntityRendererProvider.Context context) {
        super(context, new ElroeFerectHeadModel());
        // A fixed value set once per renderer; it is not tied to renderScale below.
        this.f_114477_ = 0.4F;
    }

    @Override
    public void preRender(PoseStack poseStack, ElroeFerect animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);  // preRender first

        // Skip scale when rendering inside ThreadBindGeoLayer
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            // The test is a substring match on the class name of each stack frame, so any class
            // whose name contains ThreadBindGeoLayer triggers the early return and the model keeps
            // its unscaled size.
            if (element.getClassName().contains("ThreadBindGeoLayer")) {
                return;
            }
        }

        // A constant, so every ElroeFerect is drawn at the same size: a bone one block tall comes
        // out 1.6 blocks tall.
        float renderScale = 1.6F;
        poseStack.m_85841_(renderScale, renderScale, renderScale);
    }

    @Override
    public ResourceLocation m_5478_(ElroeFerect entity) {
        return TEXTURE;
    }

    /**
     * Casts and forwards to m_5478_. Passing a GeoAnimatable that is not an ElroeFerect throws
     * ClassCastException.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((ElroeFerect) animatable);
    }

    /**
     * All three getters ignore their argument and return constants.
     */
    public static class ElroeFerectHeadModel extends GeoModel<ElroeFerect> {
        private static final ResourceLocation MODEL = new ResourceLocation("aldeto", "geo/elroe_ferect_head.geo.json");
        private static final ResourceLocation ANIMATION = new ResourceLocation("aldeto", "animations/elroe_ferect_head.animation.json");

        @Override
        public ResourceLocation getModelResource(ElroeFerect animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(ElroeFerect animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(ElroeFerect animatable) {
            return ANIMATION;
        }
    }
}
