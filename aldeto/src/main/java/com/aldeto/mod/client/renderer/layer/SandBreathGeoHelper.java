/*
 * Adapts GeckoLib's GeoRenderer interface to a singleton so the sand breath model can use
 * defaultRender without an entity renderer. The static render stores the animatable in the
 * instance field that getAnimatable returns, runs the model's animations with a freshly built
 * state, and then calls defaultRender. Because the instance and that field are shared, each render
 * call overwrites the animatable for everyone. Calls must therefore run one after another, not
 * interleaved. Texture animation and the pre/post and layer events are all no-ops, with the
 * pre-render hook always returning true.
 */
package com.aldeto.mod.client.renderer.layer;

import com.aldeto.mod.client.renderer.model.SandBreathGeoAnimatable;
import com.aldeto.mod.client.renderer.model.SandBreathModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * 吐沙效果的 GeckoLib 渲染辅助类
 * 实现 GeoRenderer 以复用 defaultRender 渲染管线。
 */
public class SandBreathGeoHelper implements GeoRenderer<SandBreathGeoAnimatable> {

    private static final SandBreathGeoHelper INSTANCE = new SandBreathGeoHelper();

    /** 缓存 SandBreathModel 实例，避免每帧创建新对象 */
    private static final SandBreathModel CACHED_MODEL = new SandBreathModel();

    /**
     * This field is null until the first render call and afterwards holds the last animatable
     * passed in.
     */
    private SandBreathGeoAnimatable currentAnimatable;

    public static SandBreathGeoHelper getInstance() {
        return INSTANCE;
    }

    @Override
    public SandBreathGeoAnimatable getAnimatable() {
        return currentAnimatable;
    }

    @Override
    public GeoModel<SandBreathGeoAnimatable> getGeoModel() {
        return CACHED_MODEL;
    }

    @Override
    public void updateAnimatedTextureFrame(SandBreathGeoAnimatable animatable) {
        // 无动画纹理
    }

    /**
     * Returning true lets defaultRender go ahead every time.
     */
    @Override
    public boolean firePreRenderEvent(PoseStack poseStack, BakedGeoModel model,
                                       MultiBufferSource bufferSource, float partialTick, int packedLight) {
        return true;
    }

    @Override
    public void firePostRenderEvent(PoseStack poseStack, BakedGeoModel model,
                                     MultiBufferSource bufferSource, float partialTick, int packedLight) {
        // 不需要处理
    }

    @Override
    public void fireCompileRenderLayersEvent() {
        // 不需要处理
    }

    /**
     * 渲染吐沙效果
     * 利用 GeckoLib 的 GeoRenderer 默认渲染管线。
     */
    @SuppressWarnings("unchecked")
    public static void render(SandBreathGeoAnimatable animatable,
                              PoseStack poseStack, MultiBufferSource bufferSource,
                              int packedLight, float partialTick) {
        INSTANCE.currentAnimatable = animatable;

        CACHED_MODEL.getBakedModel(
                CACHED_MODEL.getModelResource(animatable));

        // 构造动画状态并评估动画
        AnimationState<SandBreathGeoAnimatable> animState =
                new AnimationState<>(
                        animatable, 0f, 0f, 0f, false);

        CACHED_MODEL.handleAnimations(animatable, 0L, animState);

        // 直接调用 defaultRender 完成渲染
        INSTANCE.defaultRender(poseStack, animatable, bufferSource, null, null,
                0f, partialTick, packedLight);
    }
}
