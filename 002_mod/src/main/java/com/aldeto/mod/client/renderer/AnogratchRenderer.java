/*
 * Draws the Anogratch entity with GeckoLib. The renderer hands a nested model to its parent, and
 * that model answers every model, texture and animation lookup with the same three fixed resource
 * locations, whatever the instance.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.anogratch.Anogratch;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class AnogratchRenderer extends GeoEntityRenderer<Anogratch> {

    public AnogratchRenderer(EntityRendererProvider.Context context) {
        super(context, new AnogratchModel());
        // Sets the shadow size for this entity to 0.5; the centipede renderers set the same field
        // to 0, which their own comment marks as turning the shadow off.
        this.f_114477_ = 0.5f;
    }

    public static class AnogratchModel extends GeoModel<Anogratch> {
        private static final ResourceLocation MODEL =
                new ResourceLocation("aldeto", "geo/anogratch.geo.json");
        private static final ResourceLocation TEXTURE =
                new ResourceLocation("aldeto", "textures/entity/anogratch.png");
        private static final ResourceLocation ANIMATION =
                new ResourceLocation("aldeto", "animations/anogratch.animation.json");

        @Override
        public ResourceLocation getModelResource(Anogratch animatable) { return MODEL; }
        @Override
        public ResourceLocation getTextureResource(Anogratch animatable) { return TEXTURE; }
        @Override
        public ResourceLocation getAnimationResource(Anogratch animatable) { return ANIMATION; }
    }
}
