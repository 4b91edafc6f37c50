// Stand-in for GeckoLib's software.bernie.geckolib.animatable.SingletonGeoAnimatable: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.animatable;

import java.util.LinkedHashSet;
import java.util.Set;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface SingletonGeoAnimatable extends GeoAnimatable {
    /** The animatables registered for synced animations. */
    Set<GeoAnimatable> SYNCED_ANIMATABLES = new LinkedHashSet<>();

    static void registerSyncedAnimatable(GeoAnimatable animatable) {
        SYNCED_ANIMATABLES.add(animatable);
    }

    @Override
    default double getTick(Object object) { return 0; }
}
