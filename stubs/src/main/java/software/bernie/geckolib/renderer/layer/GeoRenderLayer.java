// Stand-in for GeckoLib's software.bernie.geckolib.renderer.layer.GeoRenderLayer: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.renderer.layer;

public class GeoRenderLayer<T> {
}
