// Stand-in for GeckoLib's software.bernie.geckolib.renderer.GeoEntityRenderer: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.renderer;

public class GeoEntityRenderer<T> {
}
