package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.earthdragon.EarthDragonAraba;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Earth dragon renderer. The model is drawn at three times its size except inside
 * ThreadBindGeoLayer, and the head bone is turned toward the look direction after each animation pass.
 */
public class EarthDragonArabaRenderer extends GeoEntityRenderer<EarthDragonAraba> {

    public EarthDragonArabaRenderer(EntityRendererProvider.Context context) {
        super(context, new EarthDragonArabaModel());
        this.f_114477_ = 4.0F; // Custom shadow radius increase as mob is larger
    }

    @Override
    public void preRender(PoseStack poseStack, EarthDragonAraba animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // Skip scaling when this render is inside ThreadBindGeoLayer
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            // The whole call stack is walked on every frame, matching by substring on class names.
            // Any class whose name contains "ThreadBindGeoLayer" suppresses the scale, and
            // renaming that layer would bring the 3x scale back inside it.
            if (element.getClassName().contains("ThreadBindGeoLayer")) return;
        }
        // Regular render scaling
        float renderScale = 3.0F;
        // Applied after super.preRender, so it multiplies whatever pose the base call left on the
        // stack.
        poseStack.m_85841_(renderScale, renderScale, renderScale);
    }

    @Override
    public void postRender(PoseStack poseStack, EarthDragonAraba animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        super.postRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * The resource paths are fixed, so every dragon uses the same model, texture and animation
     * whatever its state.
     */
    public static class EarthDragonArabaModel extends GeoModel<EarthDragonAraba> {
        private static final ResourceLocation MODEL = new ResourceLocation("aldeto", "geo/earth_dragon_araba.geo.json");
        private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/entity/earth_dragon_araba.png");
        private static final ResourceLocation ANIMATION = new ResourceLocation("aldeto", "animations/earth_dragon_araba.animation.json");

        @Override
        public ResourceLocation getModelResource(EarthDragonAraba animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(EarthDragonAraba animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(EarthDragonAraba animatable) {
            return ANIMATION;
        }

        @Override
        public void setCustomAnimations(EarthDragonAraba animatable, long instanceId, AnimationState<EarthDragonAraba> animationState) {
            super.setCustomAnimations(animatable, instanceId, animationState);
            float partialTick = animationState.getPartialTick();

            // Find head bone
            CoreGeoBone headBone = getAnimationProcessor().getBone("head");
            // If neither "head" nor "Head" exists, the rotation below is skipped and the head keeps
            // its animated pose.
            if (headBone == null) {
                headBone = getAnimationProcessor().getBone("Head");  // On case name differs
            }

            // Animation state 1 leaves the head to the animation. Every other value, including 0,
            // overrides the bone rotation with the look direction.
            if (headBone != null) {
                // Get current animation state from synced data
                int anim = animatable.m_20088_().m_135370_(EarthDragonAraba.DATA_ANIMATION);

                // Head follows the look direction except during animation 1
                if (anim != 1) {
                    float headYaw = Mth.m_14179_(partialTick, animatable.f_20886_, animatable.f_20885_);  // Interpolated head yaw (world)
                    float bodyYaw = Mth.m_14179_(partialTick, animatable.f_20884_, animatable.f_20883_);  // Interpolated body yaw
                    // Example: head 350 and body 10 give 340, which wraps to -20, so the head turns 20
                    // degrees the other way instead of nearly a full circle.
                    float netHeadYaw = Mth.m_14177_(headYaw - bodyYaw);  // Relative yaw, wrapped to -180/180

                    float headPitch = Mth.m_14179_(partialTick, animatable.f_19860_, animatable.m_146909_());  // Interpolated pitch

                    // Convert to radians
                    float yawRad = netHeadYaw * 0.017453292F;
                    // 0.017453292 is pi/180. Example: 90 degrees becomes about 1.5708 radians.
                    float pitchRad = headPitch * 0.017453292F;

                    // Apply rotations directly
                    headBone.setRotX(-pitchRad);  // Negative for correct up/down direction
                    headBone.setRotY(-yawRad);   // Negative for left/right
                }
            }
        }
    }
}
