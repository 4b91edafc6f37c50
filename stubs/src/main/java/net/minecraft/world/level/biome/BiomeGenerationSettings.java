// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeGenerationSettings: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.biome;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Build ignores both getters and returns empty settings; Minecraft's keeps added carvers and
 * features.
 */
public class BiomeGenerationSettings {
    public static class Builder {
        private final HolderGetter<PlacedFeature> placedFeatures;
        private final HolderGetter<ConfiguredWorldCarver<?>> worldCarvers;

        public Builder(HolderGetter<PlacedFeature> placedFeatures, HolderGetter<ConfiguredWorldCarver<?>> worldCarvers) {
            this.placedFeatures = placedFeatures;
            this.worldCarvers = worldCarvers;
        }

        public BiomeGenerationSettings m_255380_() {
            return new BiomeGenerationSettings();
        }
    }
}
