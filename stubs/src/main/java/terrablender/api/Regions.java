// Stand-in for TerraBlender's terrablender.api.Regions: not the real code; only what this project uses, with plain bodies.
package terrablender.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The registered regions, in order. */
public class Regions {
    private static final List<Region> REGIONS = new ArrayList<>();

    public static void register(Region region) {
        REGIONS.add(region);
    }

    public static List<Region> get() {
        return Collections.unmodifiableList(REGIONS);
    }
}
