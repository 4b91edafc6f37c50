/*
 * Draws GenericAldetoMonster entities with GeckoLib and serves as the base that the per-species
 * monster renderers extend. The nested model resolves the geo, texture and animation files from
 * the monster's evolution on each lookup. In preRender, after the base preparation, it scales the
 * pose stack by two evolution factors and computes the head pitch and yaw. It caches the head bone
 * and that rotation in instance fields. renderRecursively then restores the cached rotation on
 * that bone as the bones are drawn. The cached fields are shared across every monster drawn by one
 * renderer instance, so the preRender-then-renderRecursively order within a frame is what keeps
 * them matched to the right entity.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.client.renderer.layer.ThreadBindGeoLayer;
import com.aldeto.mod.client.renderer.model.SpiderModelConfig;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.GenericAldetoMonster;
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
 * Generic GeckoLib 3D renderer for AldeTo monsters.
 * Resolves the geo model + texture + animation file based on the
 * entity's current {@link Evolution}, falling back to defaults when none is set.
 *
 * Also applies a SizeHandler-based scale so big/small mobs are visually
 * distinct, and rotates the HEAD bone for look-tracking.
 */
public class GenericAldetoMonsterRenderer extends GeoEntityRenderer<GenericAldetoMonster> {

    /**
     * Head bone chosen by the most recent preRender; it is null when the model has no "HEAD",
     * "head" or "Head" bone, which disables the override in renderRecursively.
     */
    private GeoBone trackedHeadBone;
    /**
     * Cached X rotation in radians; for example, a pitch of 45 degrees up is stored as about
     * -0.785 after the sign flip on headPitch.
     */
    private float trackedHeadRotX;
    /**
     * Cached Y rotation in radians, already negated before storage.
     */
    private float trackedHeadRotY;

    /**
     * Default 3D model:
     *   model + texture are derived from evolution via {@link SpiderModelConfig}.
     */
    public GenericAldetoMonsterRenderer(EntityRendererProvider.Context context) {
        // Subclasses that call only this constructor all share the evolution-based
        // GenericAldetoMonsterModel, with one instance per renderer.
        this(context, new GenericAldetoMonsterModel());
    }

    public GenericAldetoMonsterRenderer(EntityRendererProvider.Context context,
                                          GeoModel<GenericAldetoMonster> model) {
        // Lets a caller supply its own GeoModel while keeping the scaling and head tracking from
        // preRender; f_114477_ is not set here, so it keeps whatever super assigned unless a
        // subclass overrides it.
        super(context, model);
    }

    // ═══════════════════════════════════════════════
    //  Scale SizeHandler on top of model-intrinsic scale
    // ═══════════════════════════════════════════════

    @Override
    public void preRender(PoseStack poseStack, GenericAldetoMonster animatable,
                          BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, float red, float green,
                          float blue, float alpha) {
        // The base preparation runs first; the scale and head rotation that follow build on the
        // pose it leaves.
        super.preRender(poseStack, animatable, model, bufferSource, buffer,
                        isReRender, partialTick, packedLight, packedOverlay,
                        red, green, blue, alpha);

        // Renders made while ThreadBindGeoLayer.IN_LAYER returns true stop here, so neither the
        // scale nor the head rotation is applied to them.
        if (ThreadBindGeoLayer.IN_LAYER.get()) return;

        // SizeHandler scale
        Evolution evo = GenericAldetoMob.getEvolution(animatable);
        float sizeHandlerScale = SizeHandler.getScaleForEvolution(evo);
        // The evolution is read through GenericAldetoMob's static helpers even though the
        // animatable is a GenericAldetoMonster.
        float rendererScale = GenericAldetoMob.getScaleForEvolution(evo);
        // The factors multiply; for example, 2.0 and 0.5 give 1.0, which skips the pose change,
        // while 2.0 and 0.75 give a uniform 1.5.
        float totalScale = sizeHandlerScale * rendererScale;
        if (totalScale != 1.0f) {
            // The same value goes on all three axes, so the model keeps its proportions.
            poseStack.m_85841_(totalScale, totalScale, totalScale);
        }

        // Head tracking — rotate HEAD bone to follow look direction
        Optional<GeoBone> headBoneOpt = model.getBone("HEAD");
        // The fallback chain covers three spellings of the head bone name; for any other spelling
        // no head bone is found.
        if (headBoneOpt.isEmpty()) headBoneOpt = model.getBone("head");
        if (headBoneOpt.isEmpty()) headBoneOpt = model.getBone("Head");
        // Stored before the presence check so that a model without a head bone clears the bone
        // left by a previous entity.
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
            // Multiplying by 0.017453292 turns degrees into radians; a net yaw of -45 degrees
            // becomes about -0.785.
            float playerYawRad = netHeadYaw * 0.017453292f;

            headBone.setRotX(playerPitchRad);
            // The yaw is flipped before it is applied and cached, so a positive net yaw gives a
            // negative bone Y rotation.
            headBone.setRotY(-playerYawRad);
            // The values are cached alongside the bone so renderRecursively can reapply them
            // during the bone walk.
            trackedHeadRotX = playerPitchRad;
            trackedHeadRotY = -playerYawRad;
        }
    }

    /**
     * Invoked for each bone during drawing; only the bone matching trackedHeadBone by reference is
     * altered.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, GenericAldetoMonster animatable,
                                  GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight,
                                  int packedOverlay, float red, float green, float blue,
                                  float alpha) {
        // Re-apply head tracking after the animation step has updated the bones
        if (bone == trackedHeadBone) {
            // This must come before super, because the base class draws the bone with whatever
            // rotation it holds at that call.
            bone.setRotX(trackedHeadRotX);
            bone.setRotY(trackedHeadRotY);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                                isReRender, partialTick, packedLight, packedOverlay,
                                red, green, blue, alpha);
    }

    @Override
    public void postRender(PoseStack poseStack, GenericAldetoMonster animatable,
                           BakedGeoModel model, MultiBufferSource bufferSource,
                           VertexConsumer buffer, boolean isReRender, float partialTick,
                           int packedLight, int packedOverlay, float red, float green,
                           float blue, float alpha) {
        // Delegation only; no pose or bone state from preRender is reset here.
        super.postRender(poseStack, animatable, model, bufferSource, buffer,
                         isReRender, partialTick, packedLight, packedOverlay,
                         red, green, blue, alpha);
    }

    // ═══════════════════════════════════════════════
    //  Dynamic model: resolves GeoModel file from evolution
    // ═══════════════════════════════════════════════

    public static class GenericAldetoMonsterModel extends GeoModel<GenericAldetoMonster> {
        /**
         * Fallbacks that apply only when GenericAldetoMonster.getEvolution returns null.
         */
        private static final ResourceLocation DEFAULT_MODEL =
                new ResourceLocation("aldeto", "geo/small_lesser_taratect.geo.json");
        private static final ResourceLocation DEFAULT_TEXTURE =
                new ResourceLocation("aldeto", "textures/entity/small_lesser_taratect.png");
        private static final ResourceLocation DEFAULT_ANIMATION =
                new ResourceLocation("aldeto", "animations/small_lesser_taratect.animation.json");

        @Override
        public ResourceLocation getModelResource(GenericAldetoMonster animatable) {
            Evolution evo = GenericAldetoMonster.getEvolution(animatable);
            // A known evolution is looked up in SpiderModelConfig; a null evolution gets the
            // default small lesser taratect geo file.
            return evo != null ? SpiderModelConfig.getModelResource(evo) : DEFAULT_MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(GenericAldetoMonster animatable) {
            Evolution evo = GenericAldetoMonster.getEvolution(animatable);
            // Texture follows the same null rule as the model path.
            return evo != null ? SpiderModelConfig.getTextureResource(evo) : DEFAULT_TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(GenericAldetoMonster animatable) {
            Evolution evo = GenericAldetoMonster.getEvolution(animatable);
            // Animation follows the same null rule, so geo, texture and animation always come from
            // either SpiderModelConfig or the defaults together.
            return evo != null ? SpiderModelConfig.getAnimationResource(evo) : DEFAULT_ANIMATION;
        }
    }
}
