package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.client.renderer.model.SpiderGeoAnimatable;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.tensura.evolution.slime.SlimeEvolution;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

/**
 * Mixin to override GeoModel's getRenderType for Tensura slime evolutions.
 * <p>
 * Slimes get a translucent entity render type with alpha blending.
 */
@Mixin(value = GeoModel.class, remap = false)
public abstract class MixinSpiderModel
{
    /**
     * Override GeoModel.getRenderType() for Tensura slime evolutions.
     * <p>
     * We check via SpiderGeoAnimatable and return a translucent entity RenderType for slimes.
     */
    @Inject(method = "getRenderType",
            remap = false,
            at = @At("HEAD"),
            cancellable = true)
    private void injectGetRenderType(GeoAnimatable animatable, ResourceLocation texture, CallbackInfoReturnable<RenderType> cir)
    {
        // Check if this is a SpiderGeoAnimatable with SlimeEvolution
        if ((Object) animatable instanceof SpiderGeoAnimatable spiderAnimatable) {
            // This runs for every GeoModel. Animatables that are not SpiderGeoAnimatable skip this
            // block.
            Evolution evolution = spiderAnimatable.getEvolution();

            // If this is a Tensura slime, return translucent RenderType
            if (evolution instanceof SlimeEvolution)
            {
                // Every SlimeEvolution gets this render type. Other evolutions leave cir unset, so
                // the default lookup runs.
                cir.setReturnValue(RenderType.m_110473_(texture));
                return;
            }
        }

        // Other animatables keep GeckoLib's default render type
    }
}
