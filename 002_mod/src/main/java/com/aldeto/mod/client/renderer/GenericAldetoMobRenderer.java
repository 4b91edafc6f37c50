/*
 * Renders the mod's evolving mob through GeckoLib. The nested model picks geometry, texture and
 * animation files from the mob's evolution, and the renderer scales the pose and turns the head
 * bone toward where the entity is looking. preRender and postRender work as a pair that shares the
 * saved head-rotation fields. preRender saves the animated rotation and adds the look offset, and
 * postRender writes the saved values back so the offset does not pile up from frame to frame.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.client.renderer.model.SpiderModelConfig;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class GenericAldetoMobRenderer extends GeoEntityRenderer<GenericAldetoMob> {

    // Fields to stash head bone values between preRender and postRender
    private float savedHeadRotX, savedHeadRotY, savedHeadRotZ;
    /**
     * True only between a preRender that found a head bone and the postRender that restores it.
     */
    private boolean hasSavedHeadBone = false;

    public GenericAldetoMobRenderer(EntityRendererProvider.Context context) {
        super(context, new GenericAldetoMobModel());
        this.f_114477_ = 0.3f;
    }

    /**
     * Applies the evolution scale via the PoseStack and saves/overrides the head bone rotation here,
     * then restores it in postRender.
     */
    @Override
    public void preRender(PoseStack poseStack, GenericAldetoMob animatable, BakedGeoModel model,
                           MultiBufferSource bufferSource, VertexConsumer buffer,
                           boolean isReRender, float partialTick,
                           int packedLight, int packedOverlay,
                           float red, float green, float blue, float alpha) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer,
                        isReRender, partialTick, packedLight, packedOverlay,
                        red, green, blue, alpha);

        // Skip the ThreadBindGeoLayer re-render pass.
        for (var ste : Thread.currentThread().getStackTrace()) {
            // Any frame whose class name contains "ThreadBindGeoLayer" ends the method before
            // scaling or head adjustment, so that pass draws at the pose the outer pass left. The
            // whole call stack is walked on every render.
            if (ste.getClassName().contains("ThreadBindGeoLayer")) return;
        }

        Evolution evo = GenericAldetoMob.getEvolution(animatable);
        // SizeHandler scale × per-evolution renderer scale
        float sizeHandlerScale = SizeHandler.getScaleForEvolution(evo);
        float rendererScale = GenericAldetoMob.getScaleForEvolution(evo);
        // The two factors multiply, so a size of 1.5 and a renderer factor of 0.8 give 1.2.
        float totalScale = sizeHandlerScale * rendererScale;
        // An exact product of 1.0 skips the call, leaving the pose stack untouched for unscaled
        // evolutions.
        if (totalScale != 1.0F) {
            float s = totalScale;
            poseStack.m_85841_(s, s, s);
        }

        // Layer the entity's look direction on top of the animated head bone rotation.
        // The yaw offset is split between rotY and rotZ according to the animated pitch.
        Optional<GeoBone> headBoneOpt = model.getBone("HEAD");
        // Three spellings are tried in order and the first bone found is used, so models may name
        // the bone in any of these cases.
        if (headBoneOpt.isEmpty()) headBoneOpt = model.getBone("head");
        if (headBoneOpt.isEmpty()) headBoneOpt = model.getBone("Head");
        // Reset on every full pass so postRender restores only a bone that this pass actually
        // changed.
        hasSavedHeadBone = false;
        if (headBoneOpt.isPresent()) {
            GeoBone head = headBoneOpt.get();
            savedHeadRotX = head.getRotX();
            savedHeadRotY = head.getRotY();
            savedHeadRotZ = head.getRotZ();
            hasSavedHeadBone = true;
            // In degrees, as the 0.017453292 factor (π/180) below turns both look angles into
            // radians.
            float netHeadYaw = animatable.m_6080_() - animatable.f_20883_;
            // Built from partialTick and two entity values, then negated before being added to the
            // bone's X rotation.
            float headPitch = -Mth.m_14179_(partialTick, animatable.f_19860_, animatable.m_146909_());
            float animPitch = savedHeadRotX;
            float animYaw = savedHeadRotY;
            float animRoll = savedHeadRotZ;
            float playerPitchRad = headPitch * 0.017453292F;
            float playerYawRad = -netHeadYaw * 0.017453292F;
            // The yaw offset is shared between Y and Z by the animated pitch. At animPitch 0, cos
            // is 1 and sin is 0, so the whole yaw goes to Y. At π/2, all of it goes to Z.
            float cosPitch = (float) Math.cos(animPitch);
            float sinPitch = (float) Math.sin(animPitch);
            head.setRotX(animPitch + playerPitchRad);
            head.setRotY(animYaw + playerYawRad * cosPitch);
            head.setRotZ(animRoll + playerYawRad * sinPitch);
        }
    }

    /**
     * Restore the head bone rotation so it doesn't persist across frames.
     */
    @Override
    public void postRender(PoseStack poseStack, GenericAldetoMob animatable, BakedGeoModel model,
                            MultiBufferSource bufferSource, VertexConsumer buffer,
                            boolean isReRender, float partialTick,
                            int packedLight, int packedOverlay,
                            float red, float green, float blue, float alpha) {
        super.postRender(poseStack, animatable, model, bufferSource, buffer,
                         isReRender, partialTick, packedLight, packedOverlay,
                         red, green, blue, alpha);
        // With no saved bone there is nothing to undo; the flag is cleared either way so a later
        // pass cannot restore stale values.
        if (hasSavedHeadBone) {
            Optional<GeoBone> headBoneOpt = model.getBone("HEAD");
            if (headBoneOpt.isEmpty()) headBoneOpt = model.getBone("head");
            if (headBoneOpt.isEmpty()) headBoneOpt = model.getBone("Head");
            // If the bone is not found again, the saved rotation is dropped without being written
            // back.
            if (headBoneOpt.isPresent()) {
                GeoBone head = headBoneOpt.get();
                head.setRotX(savedHeadRotX);
                head.setRotY(savedHeadRotY);
                head.setRotZ(savedHeadRotZ);
            }
            hasSavedHeadBone = false;
        }
    }

    public static class GenericAldetoMobModel extends GeoModel<GenericAldetoMob> {

        /**
         * These defaults are used only when the mob has no evolution; otherwise SpiderModelConfig
         * supplies the path.
         */
        private static final ResourceLocation DEFAULT_MODEL =
                new ResourceLocation("aldeto", "geo/small_lesser_taratect.geo.json");
        private static final ResourceLocation DEFAULT_TEXTURE =
                new ResourceLocation("aldeto", "textures/entity/small_lesser_taratect.png");
        private static final ResourceLocation DEFAULT_ANIMATION =
                new ResourceLocation("aldeto", "animations/small_lesser_taratect.animation.json");

        @Override
        public ResourceLocation getModelResource(GenericAldetoMob animatable) {
            // The same null check appears in all three lookups, so model, texture and animation
            // always come from one source together.
            Evolution evo = GenericAldetoMob.getEvolution(animatable);
            if (evo != null) return SpiderModelConfig.getModelResource(evo);
            return DEFAULT_MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(GenericAldetoMob animatable) {
            Evolution evo = GenericAldetoMob.getEvolution(animatable);
            if (evo != null) return SpiderModelConfig.getTextureResource(evo);
            return DEFAULT_TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(GenericAldetoMob animatable) {
            Evolution evo = GenericAldetoMob.getEvolution(animatable);
            if (evo != null) return SpiderModelConfig.getAnimationResource(evo);
            return DEFAULT_ANIMATION;
        }
    }
}
