// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

public abstract class BiomeSource implements BiomeResolver {
    public static final Codec<BiomeSource> f_47888_ = new Codec<>();

    protected BiomeSource() {
    }

    protected abstract Codec<? extends BiomeSource> m_5820_();

    protected abstract Stream<Holder<Biome>> m_274359_();
}
