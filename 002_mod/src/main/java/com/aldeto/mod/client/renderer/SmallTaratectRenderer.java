/*
 * Renders SmallTaratect through GeckoLib with fixed resources from the nested model, and sizes it
 * by SizeHandler's factor for the SMALL_TARATECT evolution stage. The renderer and model share no
 * state beyond the model instance passed to the parent constructor. Per-frame work happens only in
 * preRender, which runs the parent's setup before its own scaling.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.spiders.SmallTaratect;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SmallTaratectRenderer extends GeoEntityRenderer<SmallTaratect> {

    public SmallTaratectRenderer(EntityRendererProvider.Context context) {
        super(context, new SmallTaratectRenderer.SmallTaratectModel());
        this.f_114477_ = 0.15F;
    }

    /**
     * 在原有方法基础上，添加检测判断层渲染的逻辑
     */
    @Override
    public void preRender(PoseStack poseStack, SmallTaratect animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // 检测是否在层中渲染
        boolean isInLayerRender = false;
        // The walk looks at every frame of the captured trace and stops at the first class name
        // containing ThreadBindGeoLayer. If no frame matches, isInLayerRender stays false and the
        // model is scaled.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack) {
            if (element.getClassName().contains("ThreadBindGeoLayer")) {
                isInLayerRender = true;
                break;
            }
        }

        // 只在非层渲染时应用缩放
        if (!isInLayerRender) {
            // The factor is looked up on each non-layer render rather than stored in the renderer.
            // The same value goes to x, y and z, so the model's proportions are kept.
            float scale = SizeHandler.getScaleForEvolution(SpiderEvolution.SMALL_TARATECT);
            poseStack.m_85841_(scale, scale, scale);
        }
    }

    /**
     * Every instance shares the small_taratect geo, texture and animation files in the aldeto
     * namespace.
     */
    public static class SmallTaratectModel extends GeoModel<SmallTaratect> {
        private static final ResourceLocation MODEL
                = new ResourceLocation("aldeto", "geo/small_taratect.geo.json");
        private static final ResourceLocation TEXTURE
                = new ResourceLocation("aldeto", "textures/entity/small_taratect.png");

        private static final ResourceLocation ANIMATION
                = new ResourceLocation("aldeto", "animations/small_taratect.animation.json");

        @Override
        public ResourceLocation getModelResource(SmallTaratect animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(SmallTaratect animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(SmallTaratect animatable) {
            return ANIMATION;
        }
    }
}
