/*
 * Renders SmallLesserTaratect with GeckoLib, taking fixed geo, texture and animation files from
 * the nested model and resizing the whole model by the factor that SizeHandler gives the
 * SMALL_LESSER_TARATECT evolution stage. preRender first lets GeoEntityRenderer set up the pose.
 * It then scans the current thread's call stack for a class whose name contains ThreadBindGeoLayer
 * and applies the size factor only when none is found.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.spiders.SmallLesserTaratect;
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

/**
 * 小型伪正织雷蛛渲染器
 * 渲染实体模型和纹理
 */
public class SmallLesserTaratectRenderer extends GeoEntityRenderer<SmallLesserTaratect> {

    public SmallLesserTaratectRenderer(EntityRendererProvider.Context context) {
        super(context, new SmallLesserTaratectModel());
        this.f_114477_ = 0.1F;
    }

    @Override
    public void preRender(PoseStack poseStack, SmallLesserTaratect animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {

        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // 检测是否在层中渲染
        boolean isInLayerRender = false;
        // The check runs on every preRender call and matches by substring, so any class whose
        // fully qualified name includes ThreadBindGeoLayer, in any package and at any depth of the
        // stack, counts as a layer render.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack) {
            if (element.getClassName().contains("ThreadBindGeoLayer")) {
                isInLayerRender = true;
                break;
            }
        }

        // Inside a layer render the pose is left as the parent set it. Otherwise the factor goes
        // to all three axes after super.preRender, so it acts on top of the parent's transforms; a
        // factor of 0.5, for example, would halve the model on every axis.
        if (!isInLayerRender) {
            // 获取伪正织雷蛛的尺寸缩放比例
            float scale = SizeHandler.getScaleForEvolution(SpiderEvolution.SMALL_LESSER_TARATECT);
            poseStack.m_85841_(scale, scale, scale);
        }
    }

    /**
     * 小型伪正织雷蛛模型类
     */
    public static class SmallLesserTaratectModel extends GeoModel<SmallLesserTaratect> {
        /**
         * The getters return these shared locations regardless of which instance is being drawn.
         */
        private static final ResourceLocation MODEL =
                new ResourceLocation("aldeto", "geo/small_lesser_taratect.geo.json");
        private static final ResourceLocation TEXTURE =
                new ResourceLocation("aldeto", "textures/entity/small_lesser_taratect.png");
        private static final ResourceLocation ANIMATION =
                new ResourceLocation("aldeto", "animations/small_lesser_taratect.animation.json");

        @Override
        public ResourceLocation getModelResource(SmallLesserTaratect animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(SmallLesserTaratect animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(SmallLesserTaratect animatable) {
            return ANIMATION;
        }
    }
}
