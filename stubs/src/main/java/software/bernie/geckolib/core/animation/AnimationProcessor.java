// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.AnimationProcessor: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** Holds the bones of the active model by name. */
public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new HashMap<>();

    public void registerGeoBone(CoreGeoBone bone) { bones.put(bone.getName(), bone); }

    public void clearBones() { bones.clear(); }

    public CoreGeoBone getBone(String boneName) { return bones.get(boneName); }
}
