/*
 * Draws GenericAldetoMob entities with GeckoLib. The nested model class picks the geo, texture and
 * animation files from the mob's evolution. preRender runs the base preparation first, then scales
 * the pose stack by a combined evolution factor, finds the head bone, and stores that bone and its
 * pitch and yaw in instance fields. renderRecursively writes the stored rotation back onto that
 * same bone while the bones are drawn, so preRender has to run first in each frame. The three
 * fields are shared by every mob this renderer draws and hold only the most recently computed
 * values.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.client.renderer.layer.ThreadBindGeoLayer;
import com.aldeto.mod.client.renderer.model.SpiderModelConfig;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Generic GeckoLib 3D model renderer for AldeTo mobs.
 * Mirrors {@link GenericAldetoMonsterRenderer} for {@link GenericAldetoMob} entities.
 */
public class GenericAldetoMobRenderer extends GeoEntityRenderer<GenericAldetoMob> {

    /**
     * Head bone found by the latest preRender, or null when the baked model has none of the three
     * names tried; renderRecursively matches bones against it by identity.
     */
    private GeoBone trackedHeadBone;
    /**
     * Pitch in radians from the latest preRender; a headPitch of -20 degrees is stored as about
     * -0.349.
     */
    private float trackedHeadRotX;
    /**
     * Yaw in radians, stored already negated; a net head yaw of 30 degrees is stored as about
     * -0.524.
     */
    private float trackedHeadRotY;

    public GenericAldetoMobRenderer(EntityRendererProvider.Context context) {
        // One GenericAldetoMobModel is created per renderer and shared by every mob it draws; each
        // resource lookup reads the evolution again for each entity.
        super(context, new GenericAldetoMobModel());
        // Assigned after super so this 0.3f replaces whatever the base constructor left in
        // f_114477_.
        this.f_114477_ = 0.3f;
    }

    @Override
    public void preRender(PoseStack poseStack, GenericAldetoMob animatable,
                          BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, float red, float green,
                          float blue, float alpha) {
        // The base preparation runs before anything else, so the scale below is applied on top of
        // the pose state it sets up.
        super.preRender(poseStack, animatable, model, bufferSource, buffer,
                        isReRender, partialTick, packedLight, packedOverlay,
                        red, green, blue, alpha);

        // For renders made while ThreadBindGeoLayer.IN_LAYER is set, scaling and head tracking are
        // skipped and the tracked fields keep their previous values.
        if (ThreadBindGeoLayer.IN_LAYER.get()) return;

        // SizeHandler scale
        Evolution evo = GenericAldetoMob.getEvolution(animatable);
        float sizeHandlerScale = SizeHandler.getScaleForEvolution(evo);
        float rendererScale = GenericAldetoMob.getScaleForEvolution(evo);
        // The two evolution factors multiply; for example, 1.5 from SizeHandler and 0.8 from
        // GenericAldetoMob give a uniform 1.2.
        float totalScale = sizeHandlerScale * rendererScale;
        // When the product is exactly 1.0f the pose stack is left untouched, for example when both
        // factors are 1.
        if (totalScale != 1.0f) {
            poseStack.m_85841_(totalScale, totalScale, totalScale);
        }

        // Head tracking — rotate HEAD bone to follow look direction
        Optional<GeoBone> headBoneOpt = model.getBone("HEAD");
        // Names are tried in a fixed order ("HEAD", then "head", then "Head"), and the first bone
        // found wins.
        if (headBoneOpt.isEmpty()) headBoneOpt = model.getBone("head");
        if (headBoneOpt.isEmpty()) headBoneOpt = model.getBone("Head");
        // Written even when no bone is found, so a null here means renderRecursively overrides no
        // bone for this model.
        trackedHeadBone = headBoneOpt.orElse(null);
        if (headBoneOpt.isPresent()) {
            GeoBone headBone = headBoneOpt.get();
            // Net head yaw relative to body
            float netHeadYaw = animatable.m_6080_() - animatable.f_20883_;
            // Pitch (look up/down) — interpolated for smooth rendering
            float headPitch = -Mth.m_14179_(partialTick,
                    animatable.f_19860_, animatable.m_146909_());

            // Degrees to radians
            float playerPitchRad = headPitch * 0.017453292f;
            // The 0.017453292 factor converts degrees to radians; a 30 degree yaw becomes about
            // 0.5236.
            float playerYawRad = netHeadYaw * 0.017453292f;

            headBone.setRotX(playerPitchRad);
            // Yaw is negated before it goes on the bone, so turning the head by a positive net yaw
            // rotates the bone by a negative Y angle.
            headBone.setRotY(-playerYawRad);
            // The radian values are cached so renderRecursively can write them again without
            // recomputing from the entity.
            trackedHeadRotX = playerPitchRad;
            trackedHeadRotY = -playerYawRad;
        }
    }

    /**
     * Called once for each bone as it is drawn; only the cached head bone is changed, and every
     * bone still goes through the base class.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, GenericAldetoMob animatable,
                                  GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight,
                                  int packedOverlay, float red, float green, float blue,
                                  float alpha) {
        // Re-apply head tracking after the animation step has updated the bones
        if (bone == trackedHeadBone) {
            // The rotation must be set before super draws the bone; setting it after the call
            // would not affect what is drawn.
            bone.setRotX(trackedHeadRotX);
            bone.setRotY(trackedHeadRotY);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                                isReRender, partialTick, packedLight, packedOverlay,
                                red, green, blue, alpha);
    }

    @Override
    public void postRender(PoseStack poseStack, GenericAldetoMob animatable,
                           BakedGeoModel model, MultiBufferSource bufferSource,
                           VertexConsumer buffer, boolean isReRender, float partialTick,
                           int packedLight, int packedOverlay, float red, float green,
                           float blue, float alpha) {
        // Only delegates to the base class; nothing set up in preRender is undone here.
        super.postRender(poseStack, animatable, model, bufferSource, buffer,
                         isReRender, partialTick, packedLight, packedOverlay,
                         red, green, blue, alpha);
    }

    /**
     * GeckoLib asks this model for its three resource paths for each entity, and each path is
     * resolved from that entity's current evolution.
     */
    public static class GenericAldetoMobModel extends GeoModel<GenericAldetoMob> {
        /**
         * The three defaults are used only when GenericAldetoMob.getEvolution returns null.
         */
        private static final ResourceLocation DEFAULT_MODEL =
                new ResourceLocation("aldeto", "geo/small_lesser_taratect.geo.json");
        private static final ResourceLocation DEFAULT_TEXTURE =
                new ResourceLocation("aldeto", "textures/entity/small_lesser_taratect.png");
        private static final ResourceLocation DEFAULT_ANIMATION =
                new ResourceLocation("aldeto", "animations/small_lesser_taratect.animation.json");

        @Override
        public ResourceLocation getModelResource(GenericAldetoMob animatable) {
            Evolution evo = GenericAldetoMob.getEvolution(animatable);
            // A non-null evolution is mapped through SpiderModelConfig; a null evolution falls
            // back to the small lesser taratect geo file.
            return evo != null ? SpiderModelConfig.getModelResource(evo) : DEFAULT_MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(GenericAldetoMob animatable) {
            Evolution evo = GenericAldetoMob.getEvolution(animatable);
            // Texture follows the same rule: SpiderModelConfig for a known evolution,
            // DEFAULT_TEXTURE for null.
            return evo != null ? SpiderModelConfig.getTextureResource(evo) : DEFAULT_TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(GenericAldetoMob animatable) {
            Evolution evo = GenericAldetoMob.getEvolution(animatable);
            // Animation file follows the same null check, so geo, texture and animation always
            // come from one source per entity.
            return evo != null ? SpiderModelConfig.getAnimationResource(evo) : DEFAULT_ANIMATION;
        }
    }
}
