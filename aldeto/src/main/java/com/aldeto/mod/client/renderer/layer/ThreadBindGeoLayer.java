/*
 * Adds thread-bind and petrification passes to any GeckoLib-rendered living entity. When the
 * entity has the spider thread bind effect, the model is redrawn with the white wool texture. When
 * its petrification field is above zero, the model is redrawn again with a stone texture whose
 * opacity follows the field. Unlike SnakeThreadBindGeoLayer, it checks only the entity itself, and
 * both passes use an overlay derived from the entity instead of the incoming one. IN_LAYER is a
 * per-thread flag, false by default, that both layer classes set before their passes and reset in
 * finally.
 */
package com.aldeto.mod.client.renderer.layer;

import com.aldeto.mod.core.logic.PetrificationFieldHandler;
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
 * GeckoLib 生物的线束绑定和石化渲染层
 * 使用 White Wool 纹理和石头纹理
 */
public class ThreadBindGeoLayer<T extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<T> {
    
    // 使用 White Wool 纹理（白色羊毛）
    private static final ResourceLocation WHITE_WOOL_TEXTURE = 
        new ResourceLocation("minecraft", "textures/block/white_wool.png");
    
    // ThreadLocal标志，标记当前正在渲染此层
    public static final ThreadLocal<Boolean> IN_LAYER = ThreadLocal.withInitial(() -> false);
    
    /**
     * Accepts any GeoRenderer, so getRenderer needs no cast in this class.
     */
    public ThreadBindGeoLayer(GeoRenderer<T> entityRendererIn) {
        super(entityRendererIn);
    }
    
    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, 
                      RenderType renderType, MultiBufferSource bufferSource, 
                      VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // 检查是否有石化效果（使用连续的Petrification Field）
        float petrificationField = PetrificationFieldHandler.getField(animatable);
        // A field of zero or below means there is no stone pass. With no thread bind either, the
        // method returns before IN_LAYER is set.
        boolean hasPetrification = petrificationField > 0;
        
        // 如果没有任何效果，提前返回
        if (!animatable.m_21023_(EffectRegistry.SPIDER_THREAD_BIND.get()) && !hasPetrification) {
            return;
        }
        
        // 设置 IN_LAYER 标志
        IN_LAYER.set(true);
        try {
            // 1. 渲染 ThreadBind 效果
            if (animatable.m_21023_(EffectRegistry.SPIDER_THREAD_BIND.get())) {
                // 使用 White Wool 纹理进行渲染（创建新的 RenderType 以确保纹理覆盖）
                RenderType whiteWoolRenderType = RenderType.m_110458_(WHITE_WOOL_TEXTURE);
                
                // 应用受伤时的闪烁效果
                int whiteOverlay = LivingEntityRenderer.m_115338_(animatable, 0.0f);
                
                // 设置新的纹理渲染
                VertexConsumer newConsumer = bufferSource.m_6299_(whiteWoolRenderType);
                // The wool pass uses full white tint and opacity with the entity-derived overlay,
                // so the wool texture covers every cube of the posed model.
                GeoRenderer<T> renderer = this.getRenderer();
                
                // 应用White Wool渲染
                poseStack.m_85836_();
                
                // 重新渲染模型
                renderer.reRender(bakedModel, poseStack, bufferSource, animatable, 
                                whiteWoolRenderType, newConsumer, partialTick, 
                                packedLight, whiteOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
                
                poseStack.m_85849_();
            }
            
            // 2. 渲染石化效果
            if (hasPetrification) {
                // 计算石化效果的alpha值（基于剩余field）
                float maxField = PetrificationFieldHandler.getMaxField(animatable);
                // Example: a field of 45 with a max of 60 gives a ratio of 0.75 and a stone alpha
                // of 0.525. Any field at or above the max caps the ratio at 1.0 and the alpha at
                // 0.7.
                float fieldRatio = Math.min(petrificationField / maxField, 1.0f);
                
                // 使用石头纹理进行渲染（仅纹理覆盖 + 渐隐）
                ResourceLocation stoneTexture = new ResourceLocation("minecraft", "textures/block/stone.png");
                RenderType stoneRenderType = RenderType.m_110473_(stoneTexture);
                
                // 应用受伤时的闪烁效果
                int whiteOverlay = LivingEntityRenderer.m_115338_(animatable, 0.0f);
                
                // 设置新的纹理渲染
                VertexConsumer stoneConsumer = bufferSource.m_6299_(stoneRenderType);
                GeoRenderer<T> renderer = this.getRenderer();
                
                // 应用石化渲染（设置透明度alpha基于field比例）
                poseStack.m_85836_();
                
                // 重新渲染模型，这次使用石头纹理
                // 这会在完整的模型结构上重新应用所有相同的变换和动画
                // 使用fieldRatio作为alpha因子（field多→更清晰；field少→更透明）
                // 设置最大透明度为0.7（70%不透明度）以避免完全不透明
                float stoneAlpha = Math.min(fieldRatio * 0.7f, 0.7f); // 最多70%不透明度
                
                // Only the alpha changes with the field and the colour stays white, so a shrinking
                // field fades the stone coat rather than tinting it.
                renderer.reRender(bakedModel, poseStack, bufferSource, animatable, 
                                stoneRenderType, stoneConsumer, partialTick, 
                                packedLight, whiteOverlay, 1.0f, 1.0f, 1.0f, stoneAlpha);
                
                poseStack.m_85849_();
            }
        } finally {
            // 清除 IN_LAYER 标志
            IN_LAYER.set(false);
        }
    }
}
