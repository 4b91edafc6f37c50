// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.BakedGeoModel: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

/** A model's bone tree (no geometry is loaded in the stand-in, so usually empty). */
public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : topLevelBones) {
            Optional<GeoBone> found = search(bone, name);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }

    private static Optional<GeoBone> search(GeoBone bone, String name) {
        if (bone.getName().equals(name)) return Optional.of(bone);
        for (GeoBone child : bone.getChildBones()) {
            Optional<GeoBone> found = search(child, name);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }
}
