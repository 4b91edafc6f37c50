/*
 * Gives GeckoLib fixed geometry and texture for the kumo statue item, using paths under the block
 * folders, and returns no animation file.
 */
package com.aldeto.mod.client.renderer.item;

import com.aldeto.mod.core.item.KumoStatueItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Kumo Statue 物品模型
 * 用于 GeckoLib 物品渲染
 */
public class KumoStatueItemModel extends GeoModel<KumoStatueItem> {
    
    /**
     * Every item instance shares these two locations; no getter reads the argument it is passed.
     */
    private static final ResourceLocation MODEL = 
        new ResourceLocation("aldeto", "geo/block/kumo_statue.geo.json");
    private static final ResourceLocation TEXTURE = 
        new ResourceLocation("aldeto", "textures/block/kumo_statue.png");
    
    @Override
    public ResourceLocation getModelResource(KumoStatueItem object) {
        return MODEL;
    }
    
    @Override
    public ResourceLocation getTextureResource(KumoStatueItem object) {
        return TEXTURE;
    }
    
    @Override
    public ResourceLocation getAnimationResource(KumoStatueItem object) {
        return null; // 物品不需要动画
    }
}
