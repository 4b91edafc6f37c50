// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoBone: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.cache.object;

public class GeoBone {
}
