/*
 * Picks one of four biome holders from the vertical cell coordinate alone, so x, z and the sampler
 * passed in never change the result. The holders are fixed at construction, either by create
 * resolving the four keys declared here or by CODEC decoding four named fields. After that they
 * are only read, by the band lookup and by the stream method.
 */
package com.aldeto.mod.core.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * 内部迷宫的高度带BiomeSource。
 *
 * 本 BiomeSource 直接根据 Y 轴高度
 * 返回对应的生物群系 Holder，不含任何噪声偏移。
 */
public class LabyrinthBiomeSource extends BiomeSource {

    public static final ResourceKey<Biome> UPPER = key("elroe_upper");
    public static final ResourceKey<Biome> MAGMA = key("elroe_magma");
    public static final ResourceKey<Biome> LOWER = key("elroe_lower");
    public static final ResourceKey<Biome> ABYSS = key("elroe_abyss");

    private final Holder<Biome> upper;
    private final Holder<Biome> magma;
    private final Holder<Biome> lower;
    private final Holder<Biome> abyss;

    /**
     * The field order in the group matches the constructor's parameter order, which apply relies
     * on. Renaming a field name string changes the encoded form.
     */
    public static final Codec<LabyrinthBiomeSource> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Biome.f_47431_.fieldOf("upper").forGetter(s -> s.upper),
            Biome.f_47431_.fieldOf("magma").forGetter(s -> s.magma),
            Biome.f_47431_.fieldOf("lower").forGetter(s -> s.lower),
            Biome.f_47431_.fieldOf("abyss").forGetter(s -> s.abyss)
    ).apply(instance, LabyrinthBiomeSource::new));

    public LabyrinthBiomeSource(Holder<Biome> upper, Holder<Biome> magma,
                                Holder<Biome> lower, Holder<Biome> abyss) {
        this.upper = upper;
        this.magma = magma;
        this.lower = lower;
        this.abyss = abyss;
    }

    /**
     * Resolves each of the four keys through the given getter, in the same order as the
     * constructor parameters.
     */
    public static LabyrinthBiomeSource create(HolderGetter<Biome> biomeGetter) {
        return new LabyrinthBiomeSource(
                biomeGetter.m_255043_(UPPER),
                biomeGetter.m_255043_(MAGMA),
                biomeGetter.m_255043_(LOWER),
                biomeGetter.m_255043_(ABYSS)
        );
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return CODEC;
    }

    /**
     * y 为命令或世界生成系统传入的生物群系单元坐标，需要乘以实际块高度
     */
    @Override
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
        // Thresholds are checked from the top down, so each band covers its floor up to the floor
        // above it. For example, y=45 gives 180 and upper, y=44 gives 176 and magma, y=22 gives 88
        // and lower, and y=-1 gives -4 and abyss. Reordering the checks would let a lower floor
        // catch higher cells.
        int blockY = y * 4;
        if (blockY >= 180) return upper;
        if (blockY >= 90) return magma;
        if (blockY >= 0) return lower;
        return abyss;
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        // Streams exactly the four holders the band lookup can return.
        return Stream.of(upper, magma, lower, abyss);
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("aldeto", name));
    }
}
