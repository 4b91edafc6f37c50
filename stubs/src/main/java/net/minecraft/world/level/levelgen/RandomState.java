// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();

    public Climate.Sampler m_224579_() {
        return sampler;
    }
}
