// Stand-in for GeckoLib's software.bernie.geckolib.animatable.GeoBlockEntity: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoBlockEntity extends GeoAnimatable {
    @Override
    default double getTick(Object blockEntity) { return 0; }
}
