/*
 * Draws the ElroeBaladorado entity through GeckoLib, using a model and animation from the aldeto
 * namespace and one fixed texture. The constructor gives GeoEntityRenderer a new
 * ElroeBaladoradoHeadModel, which supplies the resource paths. preRender then enlarges the model
 * four times on every axis, unless the call is running inside ThreadBindGeoLayer. The renderer and
 * the nested model share HEAD_TEXTURE, so both texture lookups return the same resource.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.snakes.ElroeBaladorado;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ElroeBaladoradoRenderer extends GeoEntityRenderer<ElroeBaladorado> {

    /**
     * Both m_5478_ and the nested model's getTextureResource read this, so changing it changes
     * both lookups at once.
     */
    private static final ResourceLocation HEAD_TEXTURE = new ResourceLocation("aldeto", "textures/entity/elroe_baladorado_head.png");

    public ElroeBaladoradoRenderer(EntityRendererProvider.Context context) {
        super(context, new ElroeBaladoradoHeadModel());
        this.f_114477_ = 0.8F;  // Shadow radius
    }

    @Override
    public void preRender(PoseStack poseStack, ElroeBaladorado animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The parent runs first, so the scale below is applied only after super.preRender has
        // returned.
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // Skip scaling when this render is inside ThreadBindGeoLayer
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            // Checks every frame of the current thread's stack on each call. A partial match is
            // enough: a nested class named ThreadBindGeoLayer$1 also ends the method early,
            // leaving poseStack as super.preRender left it.
            if (element.getClassName().contains("ThreadBindGeoLayer")) return;
        }

        // Normal Scale Adjust on Render
        float renderScale = 4.0F;
        // The same factor goes on all three axes, so proportions stay the same. A bone one block
        // long is drawn four blocks long.
        poseStack.m_85841_(renderScale, renderScale, renderScale);
    }

    @Override
    public ResourceLocation m_5478_(ElroeBaladorado entity) {
        return HEAD_TEXTURE;  // Always the head texture
    }

    /**
     * Delegates to m_5478_, so this also always returns HEAD_TEXTURE. The cast requires an
     * ElroeBaladorado, and any other GeoAnimatable throws ClassCastException.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((ElroeBaladorado) animatable);
    }

    /**
     * Every getter ignores the animatable it is given and returns a fixed path, so all
     * ElroeBaladorado instances share one model, texture and animation.
     */
    public static class ElroeBaladoradoHeadModel extends GeoModel<ElroeBaladorado> {
        private static final ResourceLocation MODEL = new ResourceLocation("aldeto", "geo/elroe_baladorado_head.geo.json");  // Head-only model
        private static final ResourceLocation ANIMATION = new ResourceLocation("aldeto", "animations/elroe_baladorado.animation.json");

        @Override
        public ResourceLocation getModelResource(ElroeBaladorado animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(ElroeBaladorado animatable) {
            return HEAD_TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(ElroeBaladorado animatable) {
            return ANIMATION;
        }
    }
}
