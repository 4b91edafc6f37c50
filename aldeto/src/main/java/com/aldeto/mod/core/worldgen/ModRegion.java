/*
 * Places two of the mod's biomes into TerraBlender's overworld climate space. addBiomes builds one
 * ParameterPoint per biome from five ranges plus a shared depth range. It hands each point, paired
 * with its biome key, to the mapper. The weight given to the constructor goes to the parent Region
 * unchanged.
 */
package com.aldeto.mod.core.worldgen;

import com.mojang.datafixers.util.Pair;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;

import terrablender.api.Region;
import terrablender.api.RegionType;

public class ModRegion extends Region {
    public static final ResourceLocation REGION_NAME = new ResourceLocation("aldeto", "overworld");

    public ModRegion(int weight) {
        super(REGION_NAME, RegionType.OVERWORLD, weight);
    }

    @Override
    public void addBiomes(Registry<Biome> registry, Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
        // A zero-width range at 0 serves as the depth of both points.
        Climate.Parameter surfaceDepth = Climate.Parameter.m_186822_(0.0f, 0.0f);

        // 神秘山地
        Climate.Parameter temperature = Climate.Parameter.m_186822_(-0.7f, -0.15f);
        Climate.Parameter humidity = Climate.Parameter.m_186822_(0.3f, 0.7f);
        Climate.Parameter continentalness = Climate.Parameter.m_186822_(0.3f, 0.7f);
        Climate.Parameter erosion = Climate.Parameter.m_186822_(0.2f, 0.8f);
        Climate.Parameter weirdness = Climate.Parameter.m_186822_(-0.3f, 0.3f);

        // The arguments follow ParameterPoint's order: temperature, humidity, continentalness,
        // erosion, depth, weirdness, then an offset of 0.
        Climate.ParameterPoint mountainsPoint = new Climate.ParameterPoint(
                temperature, humidity, continentalness, erosion, surfaceDepth, weirdness, 0L
        );
        mapper.accept(Pair.of(mountainsPoint, ModBiomes.MYSTIC_MOUNTAINS_KEY));

        // 魔界
        Climate.Parameter temperatureDemon = Climate.Parameter.m_186822_(0.0f, 0.4f);
        Climate.Parameter humidityDemon = Climate.Parameter.m_186822_(0.2f, 0.6f);
        Climate.Parameter continentalnessDemon = Climate.Parameter.m_186822_(-0.2f, 0.2f);
        Climate.Parameter erosionDemon = Climate.Parameter.m_186822_(-0.5f, 0.1f);
        Climate.Parameter weirdnessDemon = Climate.Parameter.m_186822_(-0.2f, 0.1f);

        Climate.ParameterPoint demonPoint = new Climate.ParameterPoint(
                temperatureDemon, humidityDemon, continentalnessDemon, erosionDemon, surfaceDepth, weirdnessDemon, 0L
        );
        mapper.accept(Pair.of(demonPoint, ModBiomes.DEMON_REALM_KEY));
    }
}
