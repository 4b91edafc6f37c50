/*
 * Draws a centipede tail entity with GeckoLib the same way the body segment renderer does: the
 * same texture file, the same 1.6 scale and the same pitch rotation, but with its own tail
 * geometry and animation files. The TEXTURE field is read by both the renderer's texture methods
 * and the nested model, so the two cannot disagree.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.centipedes.CentipedeTailEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class CentipedeTailRenderer extends GeoEntityRenderer<CentipedeTailEntity> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("aldeto", "textures/entity/elroe_ferect.png");

    public CentipedeTailRenderer(EntityRendererProvider.Context context) {
        super(context, new CentipedeTailModel());
        this.f_114477_ = 0; // 关闭实体阴影
    }

    /**
     * The parent pre-render runs first, and the uniform 1.6 scale is applied on top of it. Before
     * scaling, every frame of the current thread's stack is checked. A class name containing
     * ThreadBindGeoLayer marks a render layer's pass, and that pass returns early so the layer's
     * model is not enlarged again.
     */
    @Override
    public void preRender(PoseStack poseStack, CentipedeTailEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        //是否由GeoLayerRenderer调用,以排除额外添加的层对整体缩放的影响
        boolean isFromLayer = false;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().contains("ThreadBindGeoLayer")) {
                isFromLayer = true;
                break;
            }
        }
        if (isFromLayer) {
            return;
        }
        poseStack.m_85841_(1.6f, 1.6f, 1.6f);
    }

    /**
     * Yaw comes from the parent. The extra X-axis turn uses pitch blended from the previous tick
     * to the current one: with previous 0, current -30 and partialTick 0.5, the pitch is -15 and
     * the pose turns +15 degrees.
     */
    @Override
    protected void applyRotations(CentipedeTailEntity animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        // 先应用默认旋转
        super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick);
        // 获取当前俯仰角（仅后段需要处理pitch）
        float pitch = Mth.m_14179_(partialTick, animatable.f_19860_, animatable.m_146909_());
        // 绕X轴旋转实现前后俯仰
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    @Override
    public ResourceLocation m_5478_(CentipedeTailEntity entity) {
        return TEXTURE;
    }

    /**
     * Only works for tail entities; the unchecked cast throws for anything else.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((CentipedeTailEntity) animatable);
    }

    /**
     * Has no texture field of its own; getTextureResource borrows the renderer's.
     */
    public static class CentipedeTailModel extends GeoModel<CentipedeTailEntity> {
        private static final ResourceLocation MODEL          =
                new ResourceLocation("aldeto", "geo/elroe_ferect_tail.geo.json");
        private static final ResourceLocation ANIMATION      =
                new ResourceLocation("aldeto", "animations/elroe_ferect_tail.animation.json");

        @Override
        public ResourceLocation getModelResource(CentipedeTailEntity animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(CentipedeTailEntity animatable) {
            return CentipedeTailRenderer.TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(CentipedeTailEntity animatable) {
            return ANIMATION;
        }
    }
}
