// Stand-in for Minecraft's net.minecraft.data.worldgen.BiomeDefaultFeatures: not the real code; only what this project uses, with plain bodies.
package net.minecraft.data.worldgen;

import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.MobSpawnSettings;

/** Adds the default features of a kind to a biome builder (plain: no features exist in the stand-in). */
public class BiomeDefaultFeatures {

    public static void m_126706_(BiomeGenerationSettings.Builder builder) {
    }

    public static void m_126730_(BiomeGenerationSettings.Builder builder) {
    }

    public static void m_126745_(BiomeGenerationSettings.Builder builder) {
    }

    public static void m_126765_(BiomeGenerationSettings.Builder builder) {
    }

    public static void m_126771_(BiomeGenerationSettings.Builder builder) {
    }

    public static void m_126788_(MobSpawnSettings.Builder builder) {
    }

    public static void m_126806_(BiomeGenerationSettings.Builder builder) {
    }

    public static void m_126810_(BiomeGenerationSettings.Builder builder) {
    }

    public static void m_126814_(BiomeGenerationSettings.Builder builder) {
    }

    public static void m_126816_(BiomeGenerationSettings.Builder builder) {
    }

    public static void m_126826_(BiomeGenerationSettings.Builder builder) {
    }

    public static void m_126828_(BiomeGenerationSettings.Builder builder) {
    }

    public static void m_176857_(BiomeGenerationSettings.Builder builder) {
    }

    public static void m_194720_(BiomeGenerationSettings.Builder builder) {
    }
}
