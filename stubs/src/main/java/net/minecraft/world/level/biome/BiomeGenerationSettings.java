// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeGenerationSettings: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.biome;

public class BiomeGenerationSettings {
}
