package com.aldeto.mod.client.renderer.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib 模型：Sand Breath (.geo.json)
 *
 * - model: geo/skills/sand_breath.geo.json
 * - texture: textures/skills_model/sand_breath.png
 * - animation: animations/skills/sand_breath.animation.json
 */
public class SandBreathModel extends GeoModel<SandBreathGeoAnimatable> {

    /**
     * The animatable argument is ignored, so every instance uses this fixed model, texture and
     * animation under the "aldeto" namespace.
     */
    private static final ResourceLocation MODEL = new ResourceLocation(
            "aldeto",
            "geo/skills/sand_breath.geo.json"
    );

    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "aldeto",
            "textures/skills_model/sand_breath.png"
    );

    /**
     * Must define animation.sand_breath.cast, which is the name the cast controller loops.
     */
    private static final ResourceLocation ANIMATION = new ResourceLocation(
            "aldeto",
            "animations/skills/sand_breath.animation.json"
    );

    @Override
    public ResourceLocation getModelResource(SandBreathGeoAnimatable animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SandBreathGeoAnimatable animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SandBreathGeoAnimatable animatable) {
        return ANIMATION;
    }
}
