/*
 * Supplies GeckoLib with fixed geometry and texture locations for the academy uniform armor: every
 * item instance gets the same two resources, and no animation file is given.
 */
package com.aldeto.mod.client.renderer.armor;

import com.aldeto.mod.data.AcademyUniformArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AcademyUniformArmorModel extends GeoModel<AcademyUniformArmorItem> {
    /**
     * Both locations are in the aldeto namespace; the texture path names layer 1, and no other
     * layer texture is referenced here.
     */
    private static final ResourceLocation MODEL = 
        new ResourceLocation("aldeto", "geo/armor/academy_uniform.geo.json");
    private static final ResourceLocation TEXTURE = 
        new ResourceLocation("aldeto", "textures/models/armor/academy_uniform_layer_1.png");
    
    @Override
    public ResourceLocation getModelResource(AcademyUniformArmorItem animatable) {
        return MODEL;
    }
    
    @Override
    public ResourceLocation getTextureResource(AcademyUniformArmorItem animatable) {
        return TEXTURE;
    }
    
    @Override
    public ResourceLocation getAnimationResource(AcademyUniformArmorItem animatable) {
        return null; // 不使用动画
    }
}
