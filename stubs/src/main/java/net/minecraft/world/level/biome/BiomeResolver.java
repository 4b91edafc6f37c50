// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeResolver: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public interface BiomeResolver {
    Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler);
}
