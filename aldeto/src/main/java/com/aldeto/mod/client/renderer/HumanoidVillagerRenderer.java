/*
 * Replaces the villager renderer with a humanoid one whose model and skin come from
 * VillagerCapability data. The render method picks the slim model for female villagers and the
 * broad model otherwise, then lets the base class draw. Texture lookup builds a path from the
 * gender and skin variant and caches the resulting location. A villager without capability data
 * gets the broad model and the default male texture.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.entity.VillagerGender;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.Villager;

/**
 * Custom villager renderer that picks the model (broad or slim) and the skin
 * from the villager's capability data (gender and skin variant).
 */
public class HumanoidVillagerRenderer extends HumanoidMobRenderer<Villager, HumanoidModel<Villager>> {

    /**
     * Shared by all instances and safe for concurrent access; the key is the full texture path and
     * the value is its location in the aldeto namespace.
     */
    private static final Map<String, ResourceLocation> TEXTURE_CACHE = new ConcurrentHashMap<>();
    /**
     * Returned only when VillagerCapability.get yields no data for the villager.
     */
    private static final ResourceLocation DEFAULT_TEXTURE =
            new ResourceLocation("aldeto", "textures/entity/villager/male/male_0.png");
    private final HumanoidModel<Villager> broadModel;
    /**
     * Both models are built once in the constructor; the render method switches between them for
     * each villager.
     */
    private final HumanoidModel<Villager> slimModel;

    public HumanoidVillagerRenderer(EntityRendererProvider.Context context) {
        // The model given to super comes from the same layer as broadModel and is replaced before
        // every draw.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_)), 0.5f);
        this.broadModel = new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_));
        this.slimModel = new HumanoidModel<>(context.m_174023_(ModelLayers.f_171166_));
    }

    @Override
    public void m_7392_(Villager villager, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // An empty capability result falls back to broadModel, so the model is always set before
        // super draws.
        this.f_115290_ = VillagerCapability.get(villager)
            .map(d -> d.getGender() == VillagerGender.FEMALE ? this.slimModel : this.broadModel)
            .orElse(this.broadModel);
        // The base render runs with whichever model was chosen above.
        super.m_7392_(villager, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(Villager villager) {
        // Model and texture both derive from one capability lookup, but each method reads it
        // separately.
        return VillagerCapability.get(villager)
            .map(data -> {
                // Only FEMALE selects the female directory and prefix; any other gender value uses
                // male.
                String genderDir = data.getGender() == VillagerGender.FEMALE ? "female" : "male";
                String fileName = (data.getGender() == VillagerGender.FEMALE ? "female_" : "male_")
                        + data.getSkinVariant() + ".png";
                // The key is the full path, so a female villager with variant 1 maps to
                // "textures/entity/villager/female/female_1.png".
                String cacheKey = "textures/entity/villager/" + genderDir + "/" + fileName;
                // The cache key is also used as the resource path, so each distinct path creates
                // its location only once.
                return TEXTURE_CACHE.computeIfAbsent(cacheKey, k ->
                        new ResourceLocation("aldeto", k)
                );
            })
            .orElse(DEFAULT_TEXTURE);
    }
}
