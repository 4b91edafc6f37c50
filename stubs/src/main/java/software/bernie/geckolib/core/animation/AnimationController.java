// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.AnimationController: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.core.animation;

public class AnimationController<T> {
}
