// Stand-in for Forge's net.minecraftforge.common.TierSortingRegistry: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Tier;

public class TierSortingRegistry {
    private static final Map<String, Tier> TIERS = new LinkedHashMap<>();

    // Records the tier under its name; the ordering (after/before) is not used here.
    public static Tier registerTier(Tier tier, ResourceLocation name, List<Object> after, List<Object> before) {
        TIERS.put(name.toString(), tier);
        return tier;
    }
}
