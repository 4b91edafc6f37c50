/*
 * Supplies a GeckoLib entity renderer for SmallLesserSnail whose nested GeoModel maps every snail
 * to one fixed geometry, texture and animation resource. The constructor hands a new model
 * instance to GeoEntityRenderer and sets the inherited field f_114477_ to 0.05F, and the renderer
 * adds no per-instance logic of its own.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.snails.SmallLesserSnail;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for SmallLesserSnail, using the snail geo, texture and animation files in the
 * aldeto namespace.
 */
public class SmallLesserSnailRenderer extends GeoEntityRenderer<SmallLesserSnail> {

    public SmallLesserSnailRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SmallLesserSnailRenderer.SmallLesserSnailModel());
        this.f_114477_ = 0.05F;
    }

    /**
     * Only forwards to the parent with unchanged arguments, so snails get no extra size factor,
     * unlike the spider and snake renderers that apply one after this same call.
     */
    @Override
    public void preRender(PoseStack poseStack, SmallLesserSnail animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Each getter ignores its animatable argument and returns a shared static location, so all
     * snails share one look and one animation set. A renamed file under the aldeto namespace must
     * be changed here.
     */
    public static class SmallLesserSnailModel extends GeoModel<SmallLesserSnail> {
        private static final ResourceLocation MODEL
                = new ResourceLocation("aldeto", "geo/snail.geo.json");
        private static final ResourceLocation TEXTURE
                = new ResourceLocation("aldeto", "textures/entity/snail.png");
        private static final ResourceLocation ANIMATION
                = new ResourceLocation("aldeto", "animations/snail.animation.json");

        @Override
        public ResourceLocation getModelResource(SmallLesserSnail animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(SmallLesserSnail animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(SmallLesserSnail animatable) {
            return ANIMATION;
        }
    }
}
