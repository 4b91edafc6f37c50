// Stand-in for GeckoLib's software.bernie.geckolib.animatable.GeoEntity: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) { return 0; }
}
