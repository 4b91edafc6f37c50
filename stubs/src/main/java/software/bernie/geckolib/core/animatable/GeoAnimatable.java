// Stand-in for GeckoLib's software.bernie.geckolib.core.animatable.GeoAnimatable: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    double getTick(Object object);
}
