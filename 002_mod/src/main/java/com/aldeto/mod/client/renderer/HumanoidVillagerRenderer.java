/*
 * Draws villagers with a humanoid model and picks each one's skin from per-villager data. The
 * texture getter reads the gender and skin variant from VillagerCapability, builds a path under
 * the aldeto villager texture folder, and caches one ResourceLocation per path. Villagers with no
 * data fall back to a fixed male texture.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.entity.VillagerGender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.Villager;

public class HumanoidVillagerRenderer extends HumanoidMobRenderer<Villager, HumanoidModel<Villager>> {

    /**
     * Shared by every instance and keyed by the full texture path, so each distinct path creates
     * its ResourceLocation at most once. ConcurrentHashMap lets computeIfAbsent run from any
     * thread without extra locking.
     */
    private static final Map<String, ResourceLocation> TEXTURE_CACHE = new ConcurrentHashMap<>();
    private static final ResourceLocation DEFAULT_TEXTURE = new ResourceLocation("aldeto", "textures/entity/villager/male/male_0.png");

    public HumanoidVillagerRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_)), 0.5f);
    }

    @Override
    public ResourceLocation m_5478_(Villager villager) {
        return VillagerCapability.get(villager)
                .map(given -> {
                    VillagerCapability.VillagerData data = (VillagerCapability.VillagerData) given;
                    // Only FEMALE selects the female folder and prefix; every other gender value
                    // falls to male. For example, FEMALE with skin variant 3 gives
                    // textures/entity/villager/female/female_3.png.
                    String genderDir = data.getGender() == VillagerGender.FEMALE ? "female" : "male";
                    String fileName = (data.getGender() == VillagerGender.FEMALE ? "female_" : "male_") + data.getSkinVariant() + ".png";
                    String cacheKey = "textures/entity/villager/" + genderDir + "/" + fileName;

                    // The key is the same path the ResourceLocation is built from, so the cache
                    // and the location cannot disagree.
                    return TEXTURE_CACHE.computeIfAbsent(cacheKey, key -> new ResourceLocation("aldeto", key));
                })
                .orElse(DEFAULT_TEXTURE);
    }
}
