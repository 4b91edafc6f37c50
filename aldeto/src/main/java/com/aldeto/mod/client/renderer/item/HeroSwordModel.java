/*
 * Gives GeckoLib constant geometry, texture and animation locations for the hero sword item. All
 * three getters return the static locations without consulting the passed item, mirroring the
 * broadsword model.
 */
package com.aldeto.mod.client.renderer.item;

import com.aldeto.mod.core.item.HeroSwordItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * 英雄之剑模型
 */
public class HeroSwordModel extends GeoModel<HeroSwordItem> {
    
    /**
     * The same model, texture and animation under the "aldeto" namespace are used for every
     * stack of this item.
     */
    private static final ResourceLocation MODEL = new ResourceLocation("aldeto", "geo/items/hero_sword.geo.json");
    /**
     * Geometry and animation files sit beside other items under geo and animations.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/item/hero_sword.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("aldeto", "animations/hero_sword.animation.json");
    
    /**
     * The animatable parameter is never read, so the hero sword cannot vary its model between
     * stacks here.
     */
    @Override
    public ResourceLocation getModelResource(HeroSwordItem animatable) {
        return MODEL;
    }
    
    @Override
    public ResourceLocation getTextureResource(HeroSwordItem animatable) {
        return TEXTURE;
    }
    
    @Override
    public ResourceLocation getAnimationResource(HeroSwordItem animatable) {
        return ANIMATION;
    }
}
