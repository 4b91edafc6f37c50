// Stand-in for GeckoLib's software.bernie.geckolib.renderer.GeoRenderer: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.renderer;

public interface GeoRenderer<T> {
}
