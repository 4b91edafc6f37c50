/*
 * Maps a SpiderGeoAnimatable to GeckoLib model, texture and animation locations by passing its
 * evolution to SpiderModelConfig. When the human-form override is set, the model and animation
 * first try the human-form lookups and fall back to the normal ones when those return null. The
 * texture always comes from the normal lookup.
 */
package com.aldeto.mod.client.renderer.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib 模型绑定：绘涅尔蜘蛛
 *
 * 支持根据进化状态切换不同的模型、贴图和动画资源。
 * 当触发表情变体时，会切换到人类形态的模型和动画资源。
 */
public class SpiderModel extends GeoModel<SpiderGeoAnimatable> {

    @Override
    public ResourceLocation getModelResource(SpiderGeoAnimatable animatable) {
        // 如果有表情变体覆盖，尝试使用人类形态资源
        if (animatable.isHumanFormOverride()) {
            ResourceLocation humanModel = SpiderModelConfig.getModelResourceHumanForm(animatable.getEvolution());
            if (humanModel != null) {
                return humanModel;
            }
        }
        return SpiderModelConfig.getModelResource(animatable.getEvolution());
    }

    @Override
    public ResourceLocation getTextureResource(SpiderGeoAnimatable animatable) {
        // 表情变体覆盖时贴图与普通形态相同
        if (animatable.isHumanFormOverride()) {
            // The human-form model lookup only chooses a branch here; both paths return
            // SpiderModelConfig.getTextureResource for the same evolution.
            ResourceLocation humanModel = SpiderModelConfig.getModelResourceHumanForm(animatable.getEvolution());
            if (humanModel != null) {
                return SpiderModelConfig.getTextureResource(animatable.getEvolution());
            }
        }
        return SpiderModelConfig.getTextureResource(animatable.getEvolution());
    }

    @Override
    public ResourceLocation getAnimationResource(SpiderGeoAnimatable animatable) {
        // 如果有表情变体覆盖，尝试使用人类形态动画
        if (animatable.isHumanFormOverride()) {
            // Model and animation fall back separately. If only one human-form lookup is non-null,
            // a human model can be paired with the normal animation, or the other way round.
            ResourceLocation humanAnim = SpiderModelConfig.getAnimationResourceHumanForm(animatable.getEvolution());
            if (humanAnim != null) {
                return humanAnim;
            }
        }
        return SpiderModelConfig.getAnimationResource(animatable.getEvolution());
    }
}
