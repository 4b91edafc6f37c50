/*
 * Supplies GeckoLib with fixed geometry, texture and animation locations for the Fenrir broadsword
 * item. Each getter returns one of the shared constants whatever instance is passed, so one change
 * to a path here affects all stacks.
 */
package com.aldeto.mod.client.renderer.item;

import com.aldeto.mod.core.item.FenrirBroadswordItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * 芬里尔巨剑模型
 */
public class FenrirBroadswordModel extends GeoModel<FenrirBroadswordItem> {
    
    /**
     * The same model, texture and animation under the "aldeto" namespace are used for every
     * stack of this item.
     */
    private static final ResourceLocation MODEL = new ResourceLocation("aldeto", "geo/items/fenrir_broadsword.geo.json");
    /**
     * Texture paths point under textures/item, while geometry and animation paths start at geo and
     * animations.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/item/fenrir_broadsword.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("aldeto", "animations/fenrir_broadsword.animation.json");
    
    /**
     * The animatable argument is ignored, so no per-stack state can switch which geometry GeckoLib
     * loads.
     */
    @Override
    public ResourceLocation getModelResource(FenrirBroadswordItem animatable) {
        return MODEL;
    }
    
    @Override
    public ResourceLocation getTextureResource(FenrirBroadswordItem animatable) {
        return TEXTURE;
    }
    
    @Override
    public ResourceLocation getAnimationResource(FenrirBroadswordItem animatable) {
        return ANIMATION;
    }
}
