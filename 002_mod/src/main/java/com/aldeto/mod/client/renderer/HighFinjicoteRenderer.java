/*
 * Draws the high Finjicote through GeckoLib the same way as the plain Finjicote but with its own
 * scale and texture. preRender defers to the parent, then skips the scale whenever a frame on the
 * current call stack has a class name containing ThreadBindGeoLayer. Otherwise it passes
 * SizeHandler's factor for BeeEvolution.HIGH_FINJICOTE three times to m_85841_. The nested model
 * reuses the Finjicote geometry and animation files and swaps only the texture.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.bees.HighFinjicote;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class HighFinjicoteRenderer extends GeoEntityRenderer<HighFinjicote> {

    public HighFinjicoteRenderer(EntityRendererProvider.Context context) {
        super(context, new HighFinjicoteModel());
        // Set to 0.3F, between the 0.2F of the plain Finjicote and the 0.4F of the goblin.
        this.f_114477_ = 0.3F;
    }

    @Override
    public void preRender(PoseStack poseStack, HighFinjicote animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Must stay before the stack check, since an early return would otherwise skip the
        // parent's setup too.
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // A matching frame anywhere in the chain returns at once, leaving poseStack as the parent
        // left it.
        for (var e : Thread.currentThread().getStackTrace()) {
            if (e.getClassName().contains("ThreadBindGeoLayer")) {
                return;
            }
        }

        // Uses the HIGH_FINJICOTE entry, so this type can differ in size from the plain Finjicote
        // even though both load the same geometry file.
        float scale = SizeHandler.getScaleForEvolution(BeeEvolution.HIGH_FINJICOTE);
        poseStack.m_85841_(scale, scale, scale);
    }

    public static class HighFinjicoteModel extends GeoModel<HighFinjicote> {
        /**
         * The geometry and animation paths are the same as in FinjicoteModel, so a change to those
         * files affects both entities; only the texture path differs.
         */
        private static final ResourceLocation MODEL = new ResourceLocation("aldeto", "geo/finjicote.geo.json");
        private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/entity/high_finjicote.png");
        private static final ResourceLocation ANIMATION = new ResourceLocation("aldeto", "animations/finjicote.animation.json");

        @Override public ResourceLocation getModelResource(HighFinjicote animatable) { return MODEL; }
        @Override public ResourceLocation getTextureResource(HighFinjicote animatable) { return TEXTURE; }
        @Override public ResourceLocation getAnimationResource(HighFinjicote animatable) { return ANIMATION; }
    }
}
