/*
 * Defines two biomes and registers them under the two keys held here. Each builder method fills a
 * spawn settings builder and a generation settings builder, then wraps both in a Biome with fixed
 * numeric and colour values. The generation builder is seeded from two registry lookups taken from
 * the bootstrap context. globalOverworldGeneration adds a shared set of six default feature groups
 * before each biome adds its own.
 */
package com.aldeto.mod.core.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BiomeDefaultFeatures;
import net.minecraft.data.worldgen.BootstapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.MobSpawnSettings;

public class ModBiomes {
    /**
     * Both keys use the aldeto namespace; ModRegion places these same keys into climate space, and
     * bootstrap registers the biomes under them.
     */
    public static final ResourceKey<Biome> DEMON_REALM_KEY = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("aldeto", "demon_realm"));
    public static final ResourceKey<Biome> MYSTIC_MOUNTAINS_KEY = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("aldeto", "mystic_mountains"));

    public static void bootstrap(BootstapContext<Biome> context) {
        // Each builder receives the context because its generation settings need lookups taken
        // from it.
        context.m_255272_(DEMON_REALM_KEY, demonRealmBiome(context));
        context.m_255272_(MYSTIC_MOUNTAINS_KEY, mysticMountainsBiome(context));
    }

    /**
     * Called by both biome builders, so any change here alters both biomes.
     */
    public static void globalOverworldGeneration(BiomeGenerationSettings.Builder builder) {
        BiomeDefaultFeatures.m_194720_(builder);
        BiomeDefaultFeatures.m_176857_(builder);
        BiomeDefaultFeatures.m_126806_(builder);
        BiomeDefaultFeatures.m_126810_(builder);
        BiomeDefaultFeatures.m_126765_(builder);
        BiomeDefaultFeatures.m_126771_(builder);
    }

    public static Biome demonRealmBiome(BootstapContext<Biome> context) {
        MobSpawnSettings.Builder spawnBuilder = new MobSpawnSettings.Builder();
        // SpawnerData takes the entity type, weight, and minimum and maximum group size, so 4, 4
        // fixes every group at four. A weight counts only against other entries of the same
        // category, including any that m_126788_ adds below.
        spawnBuilder.m_48376_(MobCategory.MONSTER,
                new MobSpawnSettings.SpawnerData(EntityType.f_20501_, 95, 4, 4));
        spawnBuilder.m_48376_(MobCategory.MONSTER,
                new MobSpawnSettings.SpawnerData(EntityType.f_20524_, 100, 4, 4));
        spawnBuilder.m_48376_(MobCategory.MONSTER,
                new MobSpawnSettings.SpawnerData(EntityType.f_20479_, 100, 4, 4));
        spawnBuilder.m_48376_(MobCategory.MONSTER,
                new MobSpawnSettings.SpawnerData(EntityType.f_20558_, 100, 4, 4));
        spawnBuilder.m_48376_(MobCategory.CREATURE,
                new MobSpawnSettings.SpawnerData(EntityType.f_20520_, 12, 4, 4));
        BiomeDefaultFeatures.m_126788_(spawnBuilder);
        // The two lookups come from the context, so this builder only works inside bootstrap; the
        // feature calls below all add to it.
        BiomeGenerationSettings.Builder biomeBuilder = new BiomeGenerationSettings.Builder(context.m_255420_(Registries.f_256988_), context.m_255420_(Registries.f_257003_));
        globalOverworldGeneration(biomeBuilder);
        BiomeDefaultFeatures.m_126826_(biomeBuilder);
        BiomeDefaultFeatures.m_126706_(biomeBuilder);
        BiomeDefaultFeatures.m_126828_(biomeBuilder);
        BiomeDefaultFeatures.m_126814_(biomeBuilder);
        BiomeDefaultFeatures.m_126816_(biomeBuilder);
        BiomeDefaultFeatures.m_126730_(biomeBuilder);
        BiomeDefaultFeatures.m_126745_(biomeBuilder);

        // The finished biome takes the built generation and spawn settings, so both builders must
        // be complete before this point.
        return new Biome.BiomeBuilder()
                .m_264558_(true)
                .m_47611_(0.8F)
                .m_47609_(0.2F)
                .m_47601_(biomeBuilder.m_255380_())
                .m_47605_(spawnBuilder.m_48381_())
                .m_47603_(new BiomeSpecialEffects.Builder()
                        .m_48034_(0x3F76E4)
                        .m_48037_(0x050533)
                        .m_48019_(0xA0B0CF)
                        .m_48040_(0x788F9B)
                        .m_48045_(0x537F6F)
                        .m_48043_(0x47766B)
                        .m_48018_()
                )
                .m_47592_();
    }

    public static Biome mysticMountainsBiome(BootstapContext<Biome> context) {
        MobSpawnSettings.Builder spawnBuilder = new MobSpawnSettings.Builder();

        // Groups here range from one to three, unlike the fixed four in demonRealmBiome. The
        // weights 30, 50 and 20 split these three monster entries 30:50:20 among themselves,
        // before any entries m_126788_ adds.
        spawnBuilder.m_48376_(MobCategory.MONSTER,
                new MobSpawnSettings.SpawnerData(EntityType.f_20481_, 30, 1, 3));
        spawnBuilder.m_48376_(MobCategory.MONSTER,
                new MobSpawnSettings.SpawnerData(EntityType.f_20524_, 50, 1, 3));
        spawnBuilder.m_48376_(MobCategory.MONSTER,
                new MobSpawnSettings.SpawnerData(EntityType.f_20562_, 20, 1, 3));
        spawnBuilder.m_48376_(MobCategory.CREATURE,
                new MobSpawnSettings.SpawnerData(EntityType.f_147035_, 8, 2, 4));
        // The ambient entry always spawns in groups of exactly eight.
        spawnBuilder.m_48376_(MobCategory.AMBIENT,
                new MobSpawnSettings.SpawnerData(EntityType.f_20549_, 10, 8, 8));
        BiomeDefaultFeatures.m_126788_(spawnBuilder);

        BiomeGenerationSettings.Builder biomeBuilder = new BiomeGenerationSettings.Builder(
                context.m_255420_(Registries.f_256988_),
                context.m_255420_(Registries.f_257003_)
        );
        globalOverworldGeneration(biomeBuilder);
        // These four calls repeat the last four biome-specific calls of demonRealmBiome; the three
        // before them there are not made here.
        BiomeDefaultFeatures.m_126814_(biomeBuilder);
        BiomeDefaultFeatures.m_126816_(biomeBuilder);
        BiomeDefaultFeatures.m_126730_(biomeBuilder);
        BiomeDefaultFeatures.m_126745_(biomeBuilder);

        return new Biome.BiomeBuilder()
                .m_264558_(true)
                .m_47611_(0.9F)
                .m_47609_(-0.3F)
                .m_47601_(biomeBuilder.m_255380_())
                .m_47605_(spawnBuilder.m_48381_())
                .m_47603_(new BiomeSpecialEffects.Builder()
                        .m_48034_(0xFAE17E)
                        .m_48037_(0xC5F404)
                        .m_48019_(0xE6E4F4)
                        .m_48040_(0x82713C)
                        .m_48045_(0x797A3C)
                        .m_48043_(0x666A54)
                        .m_48018_()
                )
                .m_47592_();
    }
}
