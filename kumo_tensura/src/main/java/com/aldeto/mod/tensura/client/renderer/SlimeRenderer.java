/*
 * Supplies the client-side renderer for slime monsters by handing a nested GeckoLib GeoModel to
 * the shared GenericAldetoMonsterRenderer. For geometry and animation, the model asks
 * GenericAldetoMonster.getEvolution for the entity's evolution. When one exists, both paths come
 * from SpiderModelConfig; only when it is null are the fixed slime files in the aldeto namespace
 * used. The texture is the same file for every entity.
 */
package com.aldeto.mod.tensura.client.renderer;

import com.aldeto.mod.client.renderer.GenericAldetoMonsterRenderer;
import com.aldeto.mod.client.renderer.model.SpiderModelConfig;
import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.evolution.Evolution;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SlimeRenderer extends GenericAldetoMonsterRenderer {

    public SlimeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SlimeModel());
        // Assigned after super(...) returns, so 0.4 replaces whatever the parent constructor
        // stored in this inherited field.
        this.f_114477_ = 0.4F;
    }

    @Override
    protected float getDeathMaxRotation(GenericAldetoMonster entity) {
        // Zero for every entity, whatever its evolution.
        return 0f;
    }

    private static class SlimeModel extends GeoModel<GenericAldetoMonster> {
        private static final ResourceLocation MODEL =
                new ResourceLocation("aldeto", "geo/slime.geo.json");
        private static final ResourceLocation ANIMATION =
                new ResourceLocation("aldeto", "animations/slime.animation.json");
        private static final ResourceLocation TEXTURE =
                new ResourceLocation("aldeto", "textures/entity/slime_entity.png");

        @Override
        public ResourceLocation getModelResource(GenericAldetoMonster animatable) {
            Evolution evo = GenericAldetoMonster.getEvolution(animatable);
            if (evo != null) {
                return SpiderModelConfig.getModelResource(evo); // 复用蜘蛛的模型解析器
            }
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(GenericAldetoMonster animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(GenericAldetoMonster animatable) {
            Evolution evo = GenericAldetoMonster.getEvolution(animatable);
            if (evo != null) {
                return SpiderModelConfig.getAnimationResource(evo);
            }
            return ANIMATION;
        }
    }
}
