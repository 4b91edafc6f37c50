/*
 * Draws human entities with the vanilla humanoid model and renderer, picking a skin texture from
 * each entity's gender and skin-variant number. Texture locations are built once per gender and
 * variant pair and then reused from a shared map.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.humans.HumanEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * HumanoidMobRenderer for HumanEntity - texture selected per entity from its gender and skin variant.
 */
public class HumanEntityRenderer extends HumanoidMobRenderer<HumanEntity, HumanoidModel<HumanEntity>> {

    /**
     * Concurrent map keyed by gender folder and file stem, so each distinct pair creates its
     * ResourceLocation once.
     */
    private static final Map<String, ResourceLocation> TEXTURE_CACHE = new ConcurrentHashMap<>();

    private static final ResourceLocation DEFAULT_TEXTURE =
            new ResourceLocation("aldeto", "textures/entity/villager/male/male_0.png");

    public HumanEntityRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_)), 0.5f);
    }

    @Override
    public ResourceLocation m_5478_(HumanEntity entity) {
        String genderDir = entity.isFemale() ? "female" : "male";
        String prefix = entity.isFemale() ? "female_" : "male_";
        int variant = entity.getSkinVariant();
        // A female entity with variant 2 gives the key "female/female_2" and the texture
        // "textures/entity/villager/female/female_2.png".
        String cacheKey = genderDir + "/" + prefix + variant;

        return TEXTURE_CACHE.computeIfAbsent(cacheKey,
                key -> new ResourceLocation("aldeto",
                        "textures/entity/villager/" + genderDir + "/" + prefix + variant + ".png"));
    }

}
