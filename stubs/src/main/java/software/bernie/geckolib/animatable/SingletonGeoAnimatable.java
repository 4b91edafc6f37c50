// Stand-in for GeckoLib's software.bernie.geckolib.animatable.SingletonGeoAnimatable: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.animatable;

public class SingletonGeoAnimatable {
}
