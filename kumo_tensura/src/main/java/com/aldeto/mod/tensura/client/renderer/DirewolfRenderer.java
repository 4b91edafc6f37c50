/*
 * Builds the direwolf renderer on GenericAldetoMonsterRenderer with a nested GeoModel that picks
 * resources per entity. When GenericAldetoMonster.getEvolution returns an Evolution, the model and
 * animation come from SpiderModelConfig for that evolution; otherwise the fixed direwolf geometry
 * and animation are used. The texture is direwolf.png in every case.
 */
package com.aldeto.mod.tensura.client.renderer;

import com.aldeto.mod.client.renderer.GenericAldetoMonsterRenderer;
import com.aldeto.mod.client.renderer.model.SpiderModelConfig;
import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.evolution.Evolution;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DirewolfRenderer extends GenericAldetoMonsterRenderer
{
    public DirewolfRenderer(EntityRendererProvider.Context context)
    {
        // Each renderer gets its own model instance; the model holds nothing beyond its constant
        // locations.
        super(context, new DirewolfModel());
        f_114477_ = 0.6F;
    }

    private static class DirewolfModel extends GeoModel<GenericAldetoMonster>
    {
        private static final ResourceLocation MODEL = new ResourceLocation("aldeto", "geo/direwolf.geo.json");
        private static final ResourceLocation ANIMATION = new ResourceLocation("aldeto", "animations/direwolf.animation.json");
        private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/entity/direwolf.png");

        @Override
        public ResourceLocation getModelResource(GenericAldetoMonster animatable)
        {
            // The evolution is looked up on every call, so the geometry follows the entity's
            // current evolution without any cached choice.
            Evolution evo = GenericAldetoMonster.getEvolution(animatable);
            if (evo != null) return SpiderModelConfig.getModelResource(evo);
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(GenericAldetoMonster animatable)
        {
            // Unlike the model and animation lookups, this one ignores evolution.
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(GenericAldetoMonster animatable)
        {
            Evolution evo = GenericAldetoMonster.getEvolution(animatable);
            if (evo != null) return SpiderModelConfig.getAnimationResource(evo);
            return ANIMATION;
        }
    }
}
