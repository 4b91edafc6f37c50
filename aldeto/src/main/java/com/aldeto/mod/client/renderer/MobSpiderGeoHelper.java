/*
 * Renders a spider Geo model for a mob without a full GeoEntityRenderer, by implementing
 * GeoRenderer on one shared instance. The static render method sets that instance's current
 * animatable and builds an animation state from limb swing. It then runs the model's animations,
 * hides the Biped bone and points the head bone. The model is drawn inside a pushed, scaled and
 * yaw-rotated pose. Afterwards the same baked model is drawn again with a white wool texture while
 * the thread-bind effect is active, and with a faded stone texture while the petrification field
 * is positive.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.client.renderer.model.SpiderGeoAnimatable;
import com.aldeto.mod.client.renderer.model.SpiderModel;
import com.aldeto.mod.core.logic.PetrificationFieldHandler;
import com.aldeto.mod.data.EffectRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

public class MobSpiderGeoHelper implements GeoRenderer<SpiderGeoAnimatable> {

    /**
     * The one shared renderer; each render call overwrites its currentAnimatable, which stays set
     * after the call returns.
     */
    private static final MobSpiderGeoHelper INSTANCE = new MobSpiderGeoHelper();

    static final ResourceLocation WHITE_WOOL_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_wool.png");

    private SpiderGeoAnimatable currentAnimatable;

    /**
     * Takes the model from the animatable itself, so each animatable decides which spider model is
     * animated and drawn.
     */
    private static SpiderModel getModelForAnimatable(SpiderGeoAnimatable animatable) {
        return animatable.getSpiderModel();
    }

    @Override
    public SpiderGeoAnimatable getAnimatable() {
        return currentAnimatable;
    }

    // currentAnimatableが未設定の時に使うフォールバックモデル
    private static final SpiderModel FALLBACK_MODEL = new SpiderModel();

    /**
     * Returns a shared blank SpiderModel when no render call has set an animatable yet.
     */
    @Override
    public GeoModel<SpiderGeoAnimatable> getGeoModel() {
        SpiderGeoAnimatable animatable = currentAnimatable;
        return (animatable != null) ? animatable.getSpiderModel() : FALLBACK_MODEL;
    }

    @Override
    public int getPackedOverlay(SpiderGeoAnimatable animatable, float u, float partialTick) {
        LivingEntity entity = animatable.getEntity();
        if (entity != null && (entity.f_20916_ > 0 || entity.f_20919_ > 0)) {
            return LivingEntityRenderer.m_115338_(entity, partialTick);
        }
        return OverlayTexture.f_118083_;
    }

    @Override
    public void updateAnimatedTextureFrame(SpiderGeoAnimatable animatable) {}

    /**
     * Returning true lets rendering go ahead. The other hooks are empty, so this renderer fires no
     * events and compiles no render layers.
     */
    @Override
    public boolean firePreRenderEvent(PoseStack poseStack, BakedGeoModel model, MultiBufferSource bufferSource, float partialTick, int packedLight) {
        return true;
    }

    @Override
    public void firePostRenderEvent(PoseStack poseStack, BakedGeoModel model, MultiBufferSource bufferSource, float partialTick, int packedLight) {}

    @Override
    public void fireCompileRenderLayersEvent() {}

    public static void render(SpiderGeoAnimatable animatable, SpiderModel model, PoseStack poseStack,
                             MultiBufferSource bufferSource, float limbSwing, float limbSwingAmount,
                             float bodyYaw, float netHeadYaw, float partialTick, int packedLight) {
        // Delegates with a scale of 1.0, which keeps the model at its native size.
        render(animatable, model, poseStack, bufferSource, limbSwing, limbSwingAmount,
               bodyYaw, netHeadYaw, partialTick, packedLight, 1.0f);
    }

    public static void render(SpiderGeoAnimatable animatable, SpiderModel model, PoseStack poseStack,
                             MultiBufferSource bufferSource, float limbSwing, float limbSwingAmount,
                             float bodyYaw, float netHeadYaw, float partialTick, int packedLight, float scale) {
        // Has to be set before any GeoRenderer call below, because getAnimatable and getGeoModel
        // read it.
        INSTANCE.currentAnimatable = animatable;

        // AnimationStateを構築
        boolean isMoving = limbSwingAmount > 0.01f;
        // The mob counts as moving only when limbSwingAmount exceeds 0.01, so a value such as
        // 0.005 counts as standing still.
        AnimationState<SpiderGeoAnimatable> animState = new AnimationState<>(
            animatable, limbSwing, limbSwingAmount, partialTick, isMoving);

        GeoModel<SpiderGeoAnimatable> cachedModel = getModelForAnimatable(animatable);
        // ベイク済みモデルを取得（ボーン取得より前に呼び出す）
        BakedGeoModel cachedBakedModel = cachedModel.getBakedModel(
            cachedModel.getModelResource(animatable));
        // 頭ボーンは"HEAD"、"head"、"Head"の順に探す
        CoreGeoBone targetHeadBone = cachedModel.getAnimationProcessor().getBone("HEAD");
        if (targetHeadBone == null) {
            targetHeadBone = cachedModel.getAnimationProcessor().getBone("head");
        }
        if (targetHeadBone == null) {
            targetHeadBone = cachedModel.getAnimationProcessor().getBone("Head");
        }

        // cachedModelを直接使用してアニメーションハンドラを呼び出す
        cachedModel.handleAnimations(animatable, 0L, animState);

        LivingEntity entity = animatable.getEntity();

        // Bipedボーンを非表示にする
        CoreGeoBone bipedBone = cachedModel.getAnimationProcessor().getBone("Biped");
        // Hidden on every frame after the animations run; a model without a Biped bone is left
        // unchanged.
        if (bipedBone != null) {
            bipedBone.setHidden(true);
        }

        // Skipped when there is no entity, or when none of the three bone names matched.
        if (entity != null && targetHeadBone != null) {
            // Pitch is interpolated between the previous and current values, then negated before
            // being converted.
            float headPitch = -Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            // アニメーション処理の後に頭の回転をラジアンで設定
            float pitchRad = headPitch * 0.017453292F;
            // The factor converts degrees to radians; for example, a netHeadYaw of 90 becomes
            // about 1.571.
            float yawRad = netHeadYaw * 0.017453292F;
            targetHeadBone.setRotX(pitchRad);
            targetHeadBone.setRotY(yawRad);
        }

        // スケールを適用したポーズを積む
        poseStack.m_85836_();
        // With the shorter overload the scale is 1, so this leaves sizes unchanged.
        poseStack.m_85841_(scale, scale, scale);

        // 体の向きに合わせてY軸回転
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));

        // 透明でなければ通常描画
        if (entity == null || !entity.m_20145_()) {
            // Yaw is passed as 0 because the body rotation is already applied to the pose. An
            // invisible entity skips this draw but still gets the effect overlays below.
            INSTANCE.defaultRender(poseStack, animatable, bufferSource, null, null, 0, partialTick, packedLight);
        }

        // ★エフェクトに応じたオーバーレイレンダリング★

        // 糸拘束: white_wool
        if (entity != null && entity.m_21023_(EffectRegistry.SPIDER_THREAD_BIND.get())) {
            // Reuses the baked model fetched before the animations ran and draws it again in full
            // white, inside its own push and pop.
            BakedGeoModel bakedModel = cachedBakedModel;
            RenderType whiteWoolWithCull = RenderType.m_110458_(WHITE_WOOL_TEXTURE);
            int overlay = LivingEntityRenderer.m_115338_(entity, 0.0F);
            VertexConsumer vertexConsumer = bufferSource.m_6299_(whiteWoolWithCull);
            poseStack.m_85836_();
            INSTANCE.reRender(bakedModel, poseStack, bufferSource, animatable, whiteWoolWithCull,
                           vertexConsumer, partialTick, packedLight, overlay, 1.0f, 1.0f, 1.0f, 1.0f);
            poseStack.m_85849_();
        }

        // 石化領域: stone
        if (entity != null) {
            float petrificationField = PetrificationFieldHandler.getField(entity);
            if (petrificationField > 0f) {
                float maxField = PetrificationFieldHandler.getMaxField(entity);
                // The ratio is capped at 1. For example, a field of 50 with a max of 100 gives a
                // ratio of 0.5 and an alpha of 0.35. A field of 150, or any positive field with a
                // max of 0 (which divides to infinity), gives an alpha of 0.7.
                float ratio = Math.min(petrificationField / maxField, 1.0f);
                BakedGeoModel bakedModel = cachedBakedModel;
                ResourceLocation texture = new ResourceLocation("minecraft", "textures/block/stone.png");
                RenderType renderType = RenderType.m_110473_(texture);
                int overlay = LivingEntityRenderer.m_115338_(entity, 0.0F);
                VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);
                poseStack.m_85836_();
                float alpha = Math.min(ratio * 0.7f, 0.7f);
                INSTANCE.reRender(bakedModel, poseStack, bufferSource, animatable, renderType,
                               vertexConsumer, partialTick, packedLight, overlay, 1.0f, 1.0f, 1.0f, alpha);
                poseStack.m_85849_();
            }
        }

        // Pops the entry pushed before scaling; each overlay pushes and pops its own entry inside
        // it, so the stack ends at the depth where it started.
        poseStack.m_85849_();
    }
}
