// Stand-in for GeckoLib's software.bernie.geckolib.model.GeoModel: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

/**
 * A model: where its geometry, texture and animations live. No geometry files are read in the
 * stand-in: each model location bakes to an empty bone tree. Handling animations runs the
 * animatable's controllers once (no keyframe maths).
 */
public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED = new HashMap<>();
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // Any location bakes to an empty bone tree that is cached per location, whereas GeckoLib
        // looks the location up in its loaded model cache and throws when no model is found there.
        BakedGeoModel model = BAKED.computeIfAbsent(location, l -> new BakedGeoModel(new ArrayList<>()));
        if (model != currentModel) {
            processor.clearBones();
            for (GeoBone bone : model.topLevelBones()) registerBones(bone);
            currentModel = model;
        }
        return model;
    }

    private void registerBones(GeoBone bone) {
        processor.registerGeoBone(bone);
        for (GeoBone child : bone.getChildBones()) registerBones(child);
    }

    public AnimationProcessor<T> getAnimationProcessor() { return processor; }

    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        AnimatableInstanceCache cache = animatable.getAnimatableInstanceCache();
        if (cache != null) {
            AnimatableManager<T> manager = cache.getManagerForId(instanceId);
            for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
                controller.process(animationState);
            }
        }
        setCustomAnimations(animatable, instanceId, animationState);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) { }
}
