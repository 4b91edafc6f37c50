/*
 * Draws the ElroeRandanel entity with GeckoLib using fixed aldeto resources. ElroeRandanelModel
 * gives the model and animation paths to the parent renderer. TEXTURE is returned both from
 * m_5478_ and from the model's getTextureResource. Each frame, preRender completes the parent's
 * setup and then scales the model by 1.5. It skips that step whenever ThreadBindGeoLayer appears
 * in the call stack.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.dinosaurs.ElroeRandanel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ElroeRandanelRenderer extends GeoEntityRenderer<ElroeRandanel> {

    /**
     * Shared by the renderer's m_5478_ and the nested model, so one edit changes both lookups.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/entity/elroe_randanel.png");

    public ElroeRandanelRenderer(EntityRendererProvider.Context context) {
        super(context, new ElroeRandanelModel());
        // Set once; it stays the same whatever renderScale is.
        this.f_114477_ = 0.4F;
    }

    @Override
    public void preRender(PoseStack poseStack, ElroeRandanel animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);  // preRender first

        // Skip scale when rendering inside ThreadBindGeoLayer
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            // Matches on a substring of each frame's class name, so the early return fires for
            // ThreadBindGeoLayer and for any class whose name contains it. The model is then left
            // at the size super.preRender gave it.
            if (element.getClassName().contains("ThreadBindGeoLayer")) {
                return;
            }
        }

        // A constant factor: a bone two blocks long is drawn three blocks long, the same for every
        // ElroeRandanel.
        float renderScale = 1.5F;
        poseStack.m_85841_(renderScale, renderScale, renderScale);
    }

    @Override
    public ResourceLocation m_5478_(ElroeRandanel entity) {
        return TEXTURE;
    }

    /**
     * Forwards to m_5478_ after a cast, which throws ClassCastException for any animatable that is
     * not an ElroeRandanel.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((ElroeRandanel) animatable);
    }

    /**
     * The getters return constants, whatever animatable is passed in.
     */
    public static class ElroeRandanelModel extends GeoModel<ElroeRandanel> {
        private static final ResourceLocation MODEL = new ResourceLocation("aldeto", "geo/elroe_randanel.geo.json");
        private static final ResourceLocation ANIMATION = new ResourceLocation("aldeto", "animations/elroe_randanel.animation.json");

        @Override
        public ResourceLocation getModelResource(ElroeRandanel animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(ElroeRandanel animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(ElroeRandanel animatable) {
            return ANIMATION;
        }
    }
}
