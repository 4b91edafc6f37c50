/*
 * Draws the Finjicote entity through GeckoLib. The nested model class supplies one fixed geometry,
 * texture and animation file under the aldeto namespace. The renderer adds a size step after the
 * library's own pre-render work. On each call, preRender lets the parent prepare the pose stack
 * first. It then scans the current thread's call stack and, unless a frame's class name contains
 * ThreadBindGeoLayer, passes the Finjicote scale from SizeHandler three times to m_85841_.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.bees.Finjicote;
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

public class FinjicoteRenderer extends GeoEntityRenderer<Finjicote> {

    public FinjicoteRenderer(EntityRendererProvider.Context context) {
        super(context, new FinjicoteModel());
        // The inherited field is set to 0.2F; the goblin renderer sets 0.4F and the high Finjicote
        // renderer 0.3F on the same field.
        this.f_114477_ = 0.2F;
    }

    @Override
    public void preRender(PoseStack poseStack, Finjicote animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The parent runs first, so the scale added below goes on top of whatever the parent
        // already pushed onto poseStack.
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // Checks every frame of the current call chain, and one match anywhere ends the method.
        // For calls made under that layer, only the parent's preparation stays in effect and no
        // scale is added.
        for (var e : Thread.currentThread().getStackTrace()) {
            if (e.getClassName().contains("ThreadBindGeoLayer")) {
                return;
            }
        }

        // The factor depends only on BeeEvolution.FINJICOTE and not on the entity passed in, so
        // every Finjicote drawn outside that layer gets the same size.
        float scale = SizeHandler.getScaleForEvolution(BeeEvolution.FINJICOTE);
        poseStack.m_85841_(scale, scale, scale);
    }

    public static class FinjicoteModel extends GeoModel<Finjicote> {
        private static final ResourceLocation MODEL = new ResourceLocation("aldeto", "geo/finjicote.geo.json");
        private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/entity/finjicote.png");
        private static final ResourceLocation ANIMATION = new ResourceLocation("aldeto", "animations/finjicote.animation.json");

        /**
         * Each getter ignores its argument, so all Finjicotes share these three locations.
         */
        @Override public ResourceLocation getModelResource(Finjicote animatable) { return MODEL; }
        @Override public ResourceLocation getTextureResource(Finjicote animatable) { return TEXTURE; }
        @Override public ResourceLocation getAnimationResource(Finjicote animatable) { return ANIMATION; }
    }
}
