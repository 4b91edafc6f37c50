// Stand-in for GeckoLib's software.bernie.geckolib.model.DefaultedBlockGeoModel: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.model;

public class DefaultedBlockGeoModel<T> {
}
