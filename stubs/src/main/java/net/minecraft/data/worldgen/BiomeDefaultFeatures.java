// Stand-in for Minecraft's net.minecraft.data.worldgen.BiomeDefaultFeatures: not the real code; only what this project uses, with plain bodies.
package net.minecraft.data.worldgen;

public class BiomeDefaultFeatures {
}
