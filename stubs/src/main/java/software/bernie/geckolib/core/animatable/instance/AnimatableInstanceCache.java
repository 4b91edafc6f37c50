// Stand-in for GeckoLib's software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.core.animatable.instance;

public class AnimatableInstanceCache {
}
