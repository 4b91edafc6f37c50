/*
 * Draws a snake tail entity with GeckoLib, using a fixed model, a fixed texture, and an animation
 * file it shares with the body segment renderer. preRender enlarges the model fourfold after the
 * base setup, except when ThreadBindGeoLayer.IN_LAYER reports true. applyRotations adds the
 * entity's interpolated pitch about X after the base rotations. The nested model class returns
 * constant resources, and its texture matches the one the renderer returns.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.client.renderer.layer.ThreadBindGeoLayer;
import com.aldeto.mod.core.entity.snakes.SnakeTailEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** スネイク尾エンティティ用のレンダラー。 3Dモデル: elroe_baladorado_tail */
public class SnakeTailRenderer extends GeoEntityRenderer<SnakeTailEntity> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("aldeto", "textures/entity/elroe_baladorado_tail.png");

    public SnakeTailRenderer(EntityRendererProvider.Context context) {
        super(context, new SnakeTailModel());
        this.f_114477_ = 0.0f;
    }

    @Override
    public void preRender(PoseStack poseStack, SnakeTailEntity animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        // Base setup comes first, and the fourfold scale is layered on top of it. A draw made
        // through ThreadBindGeoLayer returns before scaling, so that layer draws unscaled.
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        // ThreadBindGeoLayer経由の描画ではスケールを適用しない
        if (ThreadBindGeoLayer.IN_LAYER.get()) return;
        // Also applied on re-renders, because isReRender does not affect the decision.
        poseStack.m_85841_(4.0f, 4.0f, 4.0f);
    }

    @Override
    protected void applyRotations(SnakeTailEntity animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick);
        // X軸回転: ピッチを適用
        float pitch = Mth.m_14179_(partialTick, animatable.f_19860_, animatable.m_146909_());
        // The negated, interpolated pitch turns the tail about X after the base rotations; for
        // example, a pitch of -15 gives a +15 degree turn.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    @Override
    public ResourceLocation m_5478_(SnakeTailEntity entity) {
        // Same constant as SnakeTailModel's texture, so both lookups agree.
        return TEXTURE;
    }

    /** スネイク尾のモデル定義 */
    public static class SnakeTailModel extends GeoModel<SnakeTailEntity> {

        private static final ResourceLocation MODEL =
                new ResourceLocation("aldeto", "geo/elroe_baladorado_tail.geo.json");
        /**
         * Shares its animation file with the body segment model.
         */
        private static final ResourceLocation ANIMATION =
                new ResourceLocation("aldeto", "animations/elroe_baladorado.animation.json");

        @Override
        public ResourceLocation getModelResource(SnakeTailEntity animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(SnakeTailEntity animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(SnakeTailEntity animatable) {
            return ANIMATION;
        }
    }
}
