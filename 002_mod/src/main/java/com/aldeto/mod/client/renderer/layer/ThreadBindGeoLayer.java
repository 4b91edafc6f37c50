/*
 * A GeckoLib render layer that redraws the entity with the white wool texture while the entity
 * itself has the thread-bind effect. Unlike the multipart variant, it never looks at a head
 * entity. It accepts any GeoRenderer, so no cast is needed, and it computes the overlay itself.
 */
package com.aldeto.mod.client.renderer.layer;

import com.aldeto.mod.data.EffectRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * 丝绑效果渲染层：实体带有丝绑效果时，以白色羊毛贴图重新渲染一遍模型。
 * 使用时在 GeoRenderer 中通过 addRenderLayer 添加。
 */
public class ThreadBindGeoLayer<T extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<T> {

    private static final ResourceLocation WHITE_WOOL_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/white_wool.png");

    public ThreadBindGeoLayer(GeoRenderer<T> entityRendererIn) {
        super(entityRendererIn);
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // When the effect is absent, nothing is drawn and the pose stack is untouched.
        if (animatable.m_21023_(EffectRegistry.SPIDER_THREAD_BIND.get())) {
            // 1. 使用原版接口获取镂空（cutout）的材质类型
            RenderType whiteWoolRenderType = RenderType.m_110458_(WHITE_WOOL_TEXTURE);
            // 使用原版方法提取红色受击闪烁的 packedOverlay
            int overlay = LivingEntityRenderer.m_115338_(animatable, 0.0F);
            // 从 Buffer 中获取对应的顶点转换器
            VertexConsumer vertexConsumer = bufferSource.m_6299_(whiteWoolRenderType);
            // 直接使用 GeoRenderer 接口
            GeoRenderer<T> renderer = getRenderer();
            // Balanced with the pop below so reRender cannot leave pose changes behind.
            poseStack.m_85836_();
            // 交给 GeoRenderer 重新渲染
            renderer.reRender(
                    bakedModel, poseStack, bufferSource, animatable, whiteWoolRenderType, vertexConsumer,
                    partialTick, packedLight, overlay,
                    1.0F, 1.0F, 1.0F, 1.0F
            );

            poseStack.m_85849_();
        }
    }

}
