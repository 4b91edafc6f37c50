/*
 * A GeckoLib render layer that draws the entity's baked model a second time with the white wool
 * texture when the thread-bind effect is on. For a multipart body segment, the effect is also read
 * from its head entity, so every segment is wrapped while the head is bound.
 */
package com.aldeto.mod.client.renderer.layer;

import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.data.EffectRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * 丝绑效果渲染层：实体（或多段身体的头部）带有丝绑效果时，
 * 以白色羊毛贴图重新渲染一遍模型。
 * 使用时在 GeoEntityRenderer 中通过 addRenderLayer 添加。
 */
public class SnakeThreadBindGeoLayer<T extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<T> {

    private static final ResourceLocation WHITE_WOOL_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/white_wool.png");

    /**
     * The constructor takes a GeoEntityRenderer, which is what the cast in render relies on.
     */
    public SnakeThreadBindGeoLayer(GeoEntityRenderer<T> entityRendererIn) {
        super(entityRendererIn);
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {

        // The entity's own effect is checked first. The head lookup below runs only when that is
        // false.
        boolean hasThreadBind = animatable.m_21023_(EffectRegistry.SPIDER_THREAD_BIND.get());

        // 自身没有丝绑效果时，检查多段身体的头部实体
        if (!hasThreadBind && animatable instanceof MultipartMonsterBody body) {
            Entity head = body.getHeadEntity();
            // A head that is null or not a LivingEntity leaves hasThreadBind false.
            if (head instanceof LivingEntity headLiving) {
                hasThreadBind = headLiving.m_21023_(EffectRegistry.SPIDER_THREAD_BIND.get());
            }
        }

        if (hasThreadBind) {
            // The wool pass gets its own render type and vertex consumer from the buffer source,
            // separate from the incoming buffer.
            RenderType whiteWoolRenderType = RenderType.m_110458_(WHITE_WOOL_TEXTURE);
            VertexConsumer vertexConsumer = bufferSource.m_6299_(whiteWoolRenderType);

            // 强转成 GeoEntityRenderer
            @SuppressWarnings("unchecked")
            GeoEntityRenderer<T> renderer = (GeoEntityRenderer<T>) this.getRenderer();
            // The push and pop keep any pose change made during reRender from leaking into later
            // layers.
            poseStack.m_85836_();
            // 交给 GeoRenderer 重新渲染
            renderer.reRender(
                    bakedModel, poseStack, bufferSource, animatable, whiteWoolRenderType, vertexConsumer,
                    partialTick, packedLight, packedOverlay,
                    1.0F, 1.0F, 1.0F, 1.0F
            );

            poseStack.m_85849_();
        }
    }

}
