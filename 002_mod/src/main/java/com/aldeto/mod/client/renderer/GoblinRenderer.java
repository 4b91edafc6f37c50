/*
 * Draws the goblin mob with a GeckoLib model, adding a size factor to the pose stack after the
 * parent's pre-render step. The nested model class maps every goblin to the same geometry, texture
 * and animation files in the aldeto namespace. preRender scales only when no frame of the current
 * thread's stack has a class name containing ThreadBindGeoLayer. The factor comes from SizeHandler
 * for GoblinEvolution.GOBLIN, so it is the same for every goblin regardless of its own state.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.goblins.GoblinMob;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class GoblinRenderer extends GeoEntityRenderer<GoblinMob> {

    public GoblinRenderer(EntityRendererProvider.Context context) {
        super(context, new GoblinModel());
        // The inherited field gets 0.4F, which is the largest value among the three GeckoLib
        // renderers here.
        this.f_114477_ = 0.4F;
    }

    @Override
    public void preRender(PoseStack poseStack, GoblinMob animatable, BakedGeoModel model,
                          @Nullable MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        // Called before the stack walk so that the parent's setup always happens, even on calls
        // that return early below.
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // The stack trace is taken fresh on every call, and the check is a substring match on the
        // class name. Any frame whose class name contains that text, whatever its package, stops
        // the scale step.
        for (var e : Thread.currentThread().getStackTrace()) {
            if (e.getClassName().contains("ThreadBindGeoLayer")) return;
        }

        float scale = SizeHandler.getScaleForEvolution(GoblinEvolution.GOBLIN);
        // The same value goes in all three positions, so the proportions stay as the model defines
        // them.
        poseStack.m_85841_(scale, scale, scale);
    }

    public static class GoblinModel extends GeoModel<GoblinMob> {
        private static final ResourceLocation MODEL = new ResourceLocation("aldeto", "geo/goblin.geo.json");
        private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/entity/goblin.png");
        private static final ResourceLocation ANIMATION = new ResourceLocation("aldeto", "animations/goblin.animation.json");

        @Override
        public ResourceLocation getModelResource(GoblinMob animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(GoblinMob animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(GoblinMob animatable) {
            return ANIMATION;
        }
    }
}
