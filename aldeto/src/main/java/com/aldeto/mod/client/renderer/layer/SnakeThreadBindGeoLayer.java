/*
 * Adds extra passes over a GeckoLib multipart entity: a white wool pass while thread bind applies,
 * and a translucent stone pass while the petrification field is above zero. Thread bind is read
 * from the entity itself or, for a body segment, from its head entity, so segments show the
 * binding whenever the head has it. Petrification is read only from the entity being drawn. Both
 * passes redraw the same baked model through the owning renderer, and they run with
 * ThreadBindGeoLayer.IN_LAYER set; that flag is shared with the other layer class and cleared in a
 * finally block.
 */
package com.aldeto.mod.client.renderer.layer;

import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.logic.PetrificationFieldHandler;
import com.aldeto.mod.data.EffectRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * GeckoLib 多部分生物的线束绑定和石化渲染层
 * 支持多部分怪物（Snake 等）整体渲染
 * 使用 White Wool 纹理和石头纹理
 */
public class SnakeThreadBindGeoLayer<T extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<T> {
    
    // 使用 White Wool 纹理（白色羊毛）
    private static final ResourceLocation WHITE_WOOL_TEXTURE = 
        new ResourceLocation("minecraft", "textures/block/white_wool.png");
    
    /**
     * Takes a GeoEntityRenderer rather than a general GeoRenderer, which lets render cast
     * getRenderer back to that type.
     */
    public SnakeThreadBindGeoLayer(GeoEntityRenderer<T> entityRendererIn) {
        super(entityRendererIn);
    }
    
    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, 
                      RenderType renderType, MultiBufferSource bufferSource, 
                      VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // 检查当前实体是否有 ThreadBind 效果
        boolean hasThreadBind = animatable.m_21023_(EffectRegistry.SPIDER_THREAD_BIND.get());
        
        // 如果当前实体没有效果，检查是否是 MultipartMonsterBody 且关联的 HEAD 有效果
        if (!hasThreadBind && animatable instanceof MultipartMonsterBody body) {
            // This is only reached when the segment has no effect of its own; a head that is null
            // or not a LivingEntity leaves the flag false.
            Entity headEntity = body.getHeadEntity();
            
            // 如果 HEAD 是 LivingEntity，检查它是否有效果
            if (headEntity instanceof LivingEntity headEntityLiving) {
                hasThreadBind = headEntityLiving.m_21023_(EffectRegistry.SPIDER_THREAD_BIND.get());
            }
        }
        
        // 检查是否有石化效果（使用连续的Petrification Field）
        float petrificationField = PetrificationFieldHandler.getField(animatable);
        // A field of zero or below means there is no stone pass.
        boolean hasPetrification = petrificationField > 0;
        
        // With neither effect nothing is drawn, and the shared flag is never touched.
        if (!hasThreadBind && !hasPetrification) {
            return;
        }
        
        // 设置 IN_LAYER 标志
        ThreadBindGeoLayer.IN_LAYER.set(true);
        try {
            // 1. 渲染 ThreadBind 效果
            if (hasThreadBind) {
                // 使用 White Wool 纹理进行渲染（创建新的 RenderType 以确保纹理覆盖）
                RenderType whiteWoolRenderType = RenderType.m_110458_(WHITE_WOOL_TEXTURE);
                
                // 设置新的纹理渲染
                VertexConsumer newConsumer = bufferSource.m_6299_(whiteWoolRenderType);
                // The wool pass redraws the model with full white tint and opacity (1, 1, 1, 1)
                // and the incoming overlay, so the wool texture covers every cube of the posed
                // model.
                GeoEntityRenderer<T> renderer = (GeoEntityRenderer<T>) this.getRenderer();
                
                // 应用White Wool渲染
                poseStack.m_85836_();
                
                // 重新渲染模型
                renderer.reRender(bakedModel, poseStack, bufferSource, animatable, 
                                whiteWoolRenderType, newConsumer, partialTick, 
                                packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
                
                poseStack.m_85849_();
            }
            
            // 2. 渲染石化效果
            if (hasPetrification) {
                // 计算石化效果的alpha值（基于剩余field）
                float maxField = PetrificationFieldHandler.getMaxField(animatable);
                // Example: a field of 30 with a max of 60 gives a ratio of 0.5 and a stone alpha
                // of 0.35. A field of 90 is capped at a ratio of 1.0, so the alpha never exceeds
                // 0.7.
                float fieldRatio = Math.min(petrificationField / maxField, 1.0f);
                
                // 使用石头纹理进行渲染（仅纹理覆盖 + 渐隐）
                ResourceLocation stoneTexture = new ResourceLocation("minecraft", "textures/block/stone.png");
                RenderType stoneRenderType = RenderType.m_110473_(stoneTexture);
                
                LivingEntityRenderer.m_115338_(animatable, 0.0f);
                
                // 设置新的纹理渲染
                VertexConsumer stoneConsumer = bufferSource.m_6299_(stoneRenderType);
                GeoEntityRenderer<T> renderer = (GeoEntityRenderer<T>) this.getRenderer();
                
                // 应用石化渲染（设置透明度alpha基于field比例）
                poseStack.m_85836_();
                
                // 重新渲染模型，这次使用石头纹理
                // 这会在完整的模型结构上重新应用所有相同的变换和动画
                // 使用fieldRatio作为alpha因子（field多→更清晰；field少→更透明）
                // 设置最大透明度为0.7（70%不透明度）以避免完全不透明
                float stoneAlpha = Math.min(fieldRatio * 0.7f, 0.7f); // 最多70%不透明度
                
                // The tint stays white and only the alpha varies with the field, so the stone
                // shows as a fading translucent coat rather than a colour change.
                renderer.reRender(bakedModel, poseStack, bufferSource, animatable, 
                                stoneRenderType, stoneConsumer, partialTick, 
                                packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, stoneAlpha);
                
                poseStack.m_85849_();
            }
        } finally {
            // 清除 IN_LAYER 标志
            ThreadBindGeoLayer.IN_LAYER.set(false);
        }
    }
}
